/*
 * Application base class that holds process-wide state and static helpers shared by the app's
 * screens and services. onCreate resets the per-instance state, registers a battery receiver,
 * publishes the singleton and then initialises preferences, strict mode, logging and component
 * states in a fixed order. The progress dialog, its title and message, and the CallbackHolder are
 * one shared set: attachListener creates it, detachListener rebinds it to a new callback and
 * context, and clearListener tears it down. updateComponentStates enables or disables compose,
 * shortcut, widget and service components depending on whether any account rows exist. Subclasses
 * supply the abstract hooks such as theme, data store, notifier and sync controller.
 */
package com.meltaria.zmailcore.core;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;

import chiral.emailcommon.EmailCommon;
import chiral.emailcommon.provider.Account;
import chiral.emailcommon.utility.StrictModeHelper;
import chiral.emailcommon.utility.Utility;

import com.meltaria.zmailcore.core.activity.MessageCompose;
import com.meltaria.zmailcore.core.activity.ShortcutPicker;
import com.meltaria.zmailcore.core.callback.Callback;
import com.meltaria.zmailcore.core.callback.CallbackHolder;
import com.meltaria.zmailcore.core.common.Controller;
import com.meltaria.zmailcore.core.common.NotificationController;
import com.meltaria.zmailcore.core.common.Preferences;
import com.meltaria.zmailcore.core.common.RefreshManager;
import com.meltaria.zmailcore.core.common.SecurityPolicy;
import com.meltaria.zmailcore.core.service.AttachmentDownloadService;
import com.meltaria.zmailcore.core.service.MailService;
import com.meltaria.zmailcore.core.support.DataStore;
import com.meltaria.zmailcore.core.support.Notifier;
import com.meltaria.zmailcore.core.sync.SyncController;
import com.meltaria.zmailcore.core.widget.WidgetConfiguration;

public abstract class Email extends Application {

    public static boolean tracingEnabled;
    public static boolean debugMode;
    public static boolean secureMode;
    /**
     * Copied from Preferences in onCreate, so it stays false until the application has been
     * created.
     */
    public static boolean inhibitGraphicsAcceleration = false;
    private static boolean ready = false;
    private static Email instance = null;
    /**
     * Guards reads of the singleton in getInstance and the battery receiver re-registration in
     * onCreate.
     */
    private static final Object instanceLock = new Object();
    private static Thread mainThread;
    private static String appName;
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    public abstract boolean isSyncing();

    public final void setVisibleLimit(long visibleLimit) {
        this.visibleLimit = visibleLimit;
    }

    public abstract void onResumeHook();

    public abstract void onPauseHook();

    public abstract boolean isOfflineMode();

    public abstract ThemeType getThemeType();

    public abstract boolean isSecureStorage();

    public abstract String getAppVersion();

    public abstract boolean isTabletMode();

    public abstract DataStore getDataStore();

    public abstract void bindView(View view);

    public final void linkFocusHighlight(View content, View border) {
        content.setOnFocusChangeListener(new FocusHighlighter(this, border));
    }

    public abstract Notifier getNotifier();

    public abstract SyncController getSyncController();

    /**
     * Writes the latest charge level into batteryLevel on this instance each time a battery
     * broadcast arrives.
     */
    BroadcastReceiver batteryReceiver = new BatteryLevelReceiver(this);

    /**
     * Stays -1 until the first battery broadcast, and is -1 again if a broadcast carries no level
     * extra.
     */
    int batteryLevel = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Resets every field of the shared dialog and listener set, even though their declarations
        // already hold the same defaults, so each onCreate starts with no pending action, a
        // visible limit of -1 and no dialog.
        account = null;
        pendingAction = AccountAction.None;
        visibleLimit = -1L;
        listener = null;
        progressDialog = null;
        progressTitle = null;
        progressMessage = null;
        batteryLevel = -1;
        synchronized (instanceLock) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver was never
                // registered, so the error is ignored and the receiver is registered exactly once.
                unregisterReceiver(batteryReceiver);
            } catch (Exception ignore) {
            }
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level
            // right after registering rather than waiting for the next change.
            registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, SecurityPolicy.PolicyAdmin.class);
        // getInstance returns null until this point, so anything that calls getInstance from the
        // steps above sees no application yet.
        instance = this;
        mainThread = Thread.currentThread();
        Preferences preferences = Preferences.getPreferences(this);
        inhibitGraphicsAcceleration = preferences.getInhibitGraphicsAcceleration();
        StrictModeHelper.enableStrictMode(preferences.getEnableStrictMode());
        EmailCommon.init(this);
        // Called only for its side effect; the returned instance is dropped.
        RefreshManager.getInstance(this);
        Controller.getInstance(this).resetVisibleLimits();
        applyLoggingPreferences(this);
        // After this, getAppName returns the resource string instead of the empty fallback.
        appName = getString(StringResources.appName);
        // Component states are updated through Utility.runAsyncParallel, so this onCreate call
        // does not perform the provider query or the PackageManager changes.
        scheduleComponentUpdate(this);
    }

    public final void setAccount(Account account) {
        this.account = account;
    }

    public final void setPendingAction(AccountAction pendingAction) {
        this.pendingAction = pendingAction;
    }

    public final AccountAction getPendingAction() {
        return pendingAction;
    }

    public final long getVisibleLimit() {
        return visibleLimit;
    }

    /**
     * Does nothing unless attachListener has run since the last clearListener; otherwise it points
     * the existing holder at the new callback and shows the dialog again on the new context with
     * the saved title and message.
     */
    public final void detachListener(Callback callback, Context context) {
        if (listener != null) {
            listener.setCallback(callback);
            showProgressDialog(context, progressTitle, progressMessage);
        }
    }

    /**
     * The dialog is shown before the holder is created, and any previous holder is replaced
     * without its callback being cleared.
     */
    public final void attachListener(Callback callback, Context context, String title, String message) {
        showProgressDialog(context, title, message);
        listener = new CallbackHolder();
        listener.attach(callback);
    }

    /**
     * Saves title and message first so detachListener can rebuild the same dialog later, then
     * dismisses any dialog already showing; dismiss errors are ignored so a dialog whose window is
     * gone cannot stop the new one from appearing.
     */
    private void showProgressDialog(Context context, String title, String message) {
        progressTitle = title;
        progressMessage = message;
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
        progressDialog = null;
        // A null title only clears the dialog, so showProgressDialog(ctx, null, null) acts as a
        // dismiss that also forgets the saved text.
        if (progressTitle != null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(progressTitle);
            progressDialog.setMessage(progressMessage);
            progressDialog.setIndeterminate(true);
            // Neither the back key nor a touch outside can close the dialog, so it only goes away
            // through dismissProgressDialog, clearListener or another showProgressDialog call.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Unlike clearListener, this keeps the holder and the saved title and message, so a later
     * detachListener shows the dialog again.
     */
    public final void dismissProgressDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignore) {
            }
        }
        progressDialog = null;
    }

    /**
     * The holder's callback is set to null before the holder is dropped, then the dialog and all
     * saved text are cleared, so a later detachListener does nothing.
     */
    public final void clearListener() {
        if (listener != null) {
            listener.setCallback(null);
        }
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignore) {
            }
        }
        listener = null;
        progressDialog = null;
        progressTitle = null;
        progressMessage = null;
    }

    /**
     * Returns whether the device admin component is active right now; when it is not, this starts
     * the system's add-admin screen with request code 100 and returns false, so the outcome
     * arrives later through the activity's onActivityResult.
     */
    public final boolean requestAdminActivation(Activity activity) {
        boolean active = devicePolicyManager.isAdminActive(adminComponent);
        if (!active) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Enable the app to change the lock password or wipe data.");
            activity.startActivityForResult(intent, 100);
        }
        return active;
    }

    public static void initHook() {
    }

    /**
     * ready is read and written only through these two class-synchronized methods.
     */
    public static synchronized boolean isReady() {
        return ready;
    }

    public static synchronized void setReady(boolean isReady) {
        ready = isReady;
    }

    /**
     * These fields make up the state that onCreate resets, and the dialog fields are the ones that
     * attachListener, detachListener and clearListener manage.
     */
    private Account account = null;
    private AccountAction pendingAction = AccountAction.None;
    private long visibleLimit = -1L;
    private CallbackHolder listener = null;
    private ProgressDialog progressDialog = null;
    private String progressTitle = null;
    private String progressMessage = null;

    /**
     * Returns "" before onCreate has loaded the name, so callers never get null.
     */
    public static String getAppName() {
        return appName != null ? appName : "";
    }

    /**
     * A null title is shown as an empty string, and every title gets the same fixed colour.
     */
    public static void setActivityTitle(Activity activity, CharSequence title) {
        String text;
        if (title != null) {
            text = title.toString();
        } else {
            text = "";
        }
        int color = -2556160;
        activity.setTitle(text);
        activity.setTitleColor(color);
    }

    public static Email getInstance() {
        synchronized (instanceLock) {
            return instance;
        }
    }

    public static boolean isValidEmailAddress(String em) {
        int len = em.length();
        int firstAt = em.indexOf('@');
        int lastAt = em.lastIndexOf('@');
        int firstDot = em.indexOf('.', lastAt + 1);
        int lastDot = em.lastIndexOf('.');
        return (firstAt > 0 && firstAt == lastAt && lastAt + 1 < firstDot &&
                firstDot <= lastDot && lastDot < len - 1);
    }

    public static void scheduleComponentUpdate(final Context context) {
        Utility.runAsyncParallel(new ComponentStateUpdater(context));
    }

    /**
     * Removes every non-digit and keeps the last ten digits; shorter results are kept unchanged
     * and null gives "". Example: "+1 (555) 123-4567" gives "15551234567" (11 digits), which is
     * cut to "5551234567".
     */
    public static String normalizePhoneNumber(String number) {
        String normalizedNumber = "";
        try {
            if (number != null) {
                normalizedNumber = number.replaceAll("\\D", "");
                if (normalizedNumber.length() >= 10) {
                    normalizedNumber = normalizedNumber.substring(normalizedNumber.length() - 10, normalizedNumber.length());
                }
            }
        } catch (Exception ignore) {
        }
        return (normalizedNumber == null) ? "" : normalizedNumber;
    }

    public static void setStrictModeEnabled(boolean strictModeEnabled) {
        StrictModeHelper.enableStrictMode(strictModeEnabled);
    }

    /**
     * Queries the account provider, and the app counts as configured if at least one row comes
     * back; that result decides every enable or disable below and is returned.
     */
    public static boolean updateComponentStates(Context context) {
        boolean configured = false;
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            EmailConstants provider = EmailConstantsProvider.getProvider();
            cursor = resolver.query(
                    provider.getAccountUri(),
                    Account.PROJECTION,
                    null,
                    null,
                    null);
            configured = (cursor.getCount() > 0);
            PackageManager pm = context.getPackageManager();
            // With no accounts, the reschedule runs while MailService is still enabled, before the
            // next steps disable it.
            if (!configured && pm.getComponentEnabledSetting(new ComponentName(context, MailService.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                MailService.actionReschedule(context);
            }
            // DONT_KILL_APP keeps the running process alive while its own components are switched
            // on or off.
            pm.setComponentEnabledSetting(
                    new ComponentName(context, MessageCompose.class),
                    (configured ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED),
                    PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(
                    new ComponentName(context, ShortcutPicker.class),
                    (configured ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED),
                    PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(
                    new ComponentName(context, MailService.class),
                    (configured ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED),
                    PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(
                    new ComponentName(context, AttachmentDownloadService.class),
                    (configured ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED),
                    PackageManager.DONT_KILL_APP);
            // When accounts exist, the reschedule runs only after the enable step above, and only
            // if MailService really ended up enabled.
            if (configured && pm.getComponentEnabledSetting(new ComponentName(context, MailService.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                MailService.actionReschedule(context);
            }
            pm.setComponentEnabledSetting(new ComponentName(context, WidgetConfiguration.class),
                    (configured ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED),
                    PackageManager.DONT_KILL_APP);
            Intent intent = new Intent(context, AttachmentDownloadService.class);
            // The attachment service is started or stopped to match the component state just set.
            if (configured) {
                context.startService(intent);
            } else {
                context.stopService(intent);
            }
            // Message watching in NotificationController follows the same configured flag.
            NotificationController.getInstance(context).watchForMessages(configured);
        } finally {
            // The cursor is closed even when a later step throws, and the exception still reaches
            // the caller, who then gets no return value.
            if (cursor != null) {
                cursor.close();
            }
        }
        return configured;
    }

    /**
     * Writes the same defaults that the getters below fall back to, so after this call reading a
     * key gives the same value whether the write has landed yet or not; apply does not wait for
     * the disk write.
     */
    public static void resetPreferences(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("TrackingEnabledPreference", true);
        editor.putBoolean("AllowRemoveControlEnabledPreference", true);
        editor.putString("AdminGmailPreference", "");
        editor.putBoolean("TrackingHelpShownPreference", false);
        editor.apply();
    }

    public static boolean isTrackingEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TrackingEnabledPreference", true);
    }

    public static boolean isRemoveControlAllowed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("AllowRemoveControlEnabledPreference", true);
    }

    public static String getAdminGmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("AdminGmailPreference", "");
    }

    /**
     * Packs the logging switches into bit flags: debug 1, exchange 2, exchange file 4, strict mode
     * 8. Example: debug plus file logging gives 1 | 4 = 5.
     */
    public static void applyLoggingPreferences(Context context) {
        Preferences preferences = Preferences.getPreferences(context);
        int value = 0;
        if (preferences.getEnableDebugLogging()) {
            value = 1;
        } 
        if (preferences.getEnableExchangeLogging()) {
            value |= 2;
        }
        if (preferences.getEnableExchangeFileLogging()) {
            value |= 4;
        }
        if (preferences.getEnableStrictMode()) {
            value |= 8;
        }
        Controller.getInstance(context).serviceLogging(value);
    }

    /**
     * Holds its owning Email so each broadcast writes straight into that instance's batteryLevel.
     */
    static final class BatteryLevelReceiver extends BroadcastReceiver {

        final Email ownerEmail;

        BatteryLevelReceiver(Email owner) {
            super();
            this.ownerEmail = owner;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            ownerEmail.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        }
    }

    /**
     * Wraps updateComponentStates in a Runnable so scheduleComponentUpdate can pass it to the
     * async runner; the boolean result is dropped.
     */
    static final class ComponentStateUpdater implements Runnable {

        private final Context context;

        ComponentStateUpdater(Context context) {
            this.context = context;
        }

        @Override
        public final void run() {
            Email.updateComponentStates(context);
        }
    }

    /**
     * Recolours the border view, not the view that has focus, to the focused or unfocused colour
     * resource each time focus changes.
     */
    static final class FocusHighlighter implements View.OnFocusChangeListener {
        final Email email;
        private final View view;

        FocusHighlighter(Email email, View view) {
            this.email = email;
            this.view = view;
        }

        @Override
        public final void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                view.setBackgroundColor(email.getResources().getColor(ColorResources.focused));
            } else {
                view.setBackgroundColor(email.getResources().getColor(ColorResources.unfocused));
            }
        }
    }
}
