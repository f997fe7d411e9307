/*
 * Exercises the application object that Robolectric creates from the manifest: its flavour, its
 * startup work, component states driven by account rows, progress dialogs tied to listeners,
 * device-admin requests, preference-backed flags and small static helpers. Each test drives the
 * application held in the app field through its instance and static methods, then checks the
 * effects through Robolectric shadows of the package manager, content resolver, dialogs and
 * activities. Several flags live as static fields on Email, so tests read them through the class
 * after calling a method that sets them.
 */
package com.meltaria.zmailcore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.meltaria.zmail.EmailConstantsImplzMail;
import com.meltaria.zmail.EmailImplzMail;
import com.meltaria.zmailcore.core.activity.MessageCompose;
import com.meltaria.zmailcore.core.activity.ShortcutPicker;
import com.meltaria.zmailcore.core.callback.Callback;
import com.meltaria.zmailcore.core.common.SecurityPolicy;
import com.meltaria.zmailcore.core.service.AttachmentDownloadService;
import com.meltaria.zmailcore.core.service.MailService;
import com.meltaria.zmailcore.core.widget.WidgetConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The app as Robolectric boots it from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class EmailTest {

    /**
     * The components whose enabled state must switch together as account rows appear;
     * assertComponents checks every one of them against a single expected state.
     */
    private static final Class<?>[] COMPONENTS = {MessageCompose.class, ShortcutPicker.class, MailService.class,
            AttachmentDownloadService.class, WidgetConfiguration.class};

    /**
     * The cast fails with ClassCastException if the manifest names an application class that does
     * not extend Email.
     */
    private final Email app = (Email) RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity through its lifecycle up to visible, so it can host dialogs and
     * start activities for result.
     */
    private Activity activity() {
        return Robolectric.buildActivity(MessageCompose.class).setup().get();
    }

    /**
     * Each component name is built against the app's package, so a component that is missing from
     * the manifest would not report the expected state.
     */
    private void assertComponents(final int state) {
        for (final Class<?> component : COMPONENTS) {
            assertEquals(state, app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component)));
        }
    }

    @Test
    public void startsTheFlavourFromTheManifest() {
        assertTrue(app instanceof EmailImplzMail);
        assertSame(app, Email.getInstance());
        assertEquals("Mail", Email.getAppName());
        assertEquals(-1, app.getVisibleLimit());
        // The preference is committed before onCreate is called again, so that call reads it and
        // sets the static flag checked next.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("InhibitGraphicsAccelerationPreference", true).commit();
        app.onCreate();
        assertTrue(Email.inhibitGraphicsAcceleration);
        // Receivers are matched by identity, so only the instance held in batteryReceiver counts,
        // and exactly one registration of it must exist after the explicit onCreate.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver == app.batteryReceiver).count());
    }

    @Test
    public void componentsFollowTheAccountRows() throws Exception {
        Intent stopped = null;
        // The update runs off the calling thread, so this polls up to 400 times at 25 ms, about
        // ten seconds, and stops sleeping as soon as a stopped service appears.
        for (int i = 0; i < 400 && stopped == null; i++) {
            // the update that onCreate scheduled, with no account rows yet
            stopped = shadowOf(app).getNextStoppedService();
            Thread.sleep(stopped == null ? 25 : 0);
        }
        assertEquals(AttachmentDownloadService.class.getName(), stopped.getComponent().getClassName());
        assertComponents(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        // With no account rows the call reports false; after one row is inserted below it reports
        // true.
        assertFalse(Email.updateComponentStates(app));

        final ContentValues account = new ContentValues();
        account.put("emailAddress", "me@example.com");
        // A row carrying only an email address is enough to count as an account.
        app.getContentResolver().insert(EmailConstantsProvider.getProvider().getAccountUri(), account);
        assertTrue(Email.updateComponentStates(app));
        assertComponents(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        // Started services are popped in order, so MailService must be started with the reschedule
        // action before AttachmentDownloadService.
        assertEquals(MailService.ACTION_RESCHEDULE, shadowOf(app).getNextStartedService().getAction());
        assertEquals(AttachmentDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Exactly one observer must sit on the account URI, so repeated updates must not register
        // it again.
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(EmailConstantsProvider.getProvider().getAccountUri()).size());
    }

    @Test
    public void progressDialogFollowsTheListener() {
        final Activity activity = activity();
        app.attachListener(new Callback() { }, activity, "Sending", "One moment");
        final Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        // Each anonymous Callback is a distinct object, so this detaches a listener other than the
        // one attached; the test expects a new dialog that keeps the earlier title.
        app.detachListener(new Callback() { }, activity);
        final Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertEquals("Sending", shadowOf(second).getTitle());
        app.clearListener();
        assertFalse(second.isShowing());
        // After clearListener, a further detach must not create a dialog, so the latest dialog is
        // still the second one.
        app.detachListener(new Callback() { }, activity);
        assertSame(second, ShadowDialog.getLatestDialog());
        // A null message is accepted; dismissProgressDialog must then hide whatever dialog this
        // showed.
        app.attachListener(new Callback() { }, activity, "Again", null);
        app.dismissProgressDialog();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void requestsDeviceAdminActivationOnlyWhileInactive() {
        final Activity activity = activity();
        // While the admin is inactive the call returns false and starts the activation screen for
        // result.
        assertFalse(app.requestAdminActivation(activity));
        final ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(100, request.requestCode);
        final ComponentName admin = new ComponentName(app, SecurityPolicy.PolicyAdmin.class);
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Marks the PolicyAdmin component active in the shadow policy manager, after which the
        // call returns true and starts nothing.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        assertTrue(app.requestAdminActivation(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void resetPreferencesRestoresTheTrackingDefaults() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("TrackingEnabledPreference", false)
                .putBoolean("AllowRemoveControlEnabledPreference", false).putString("AdminGmailPreference", "admin@example.com").commit();
        assertFalse(Email.isTrackingEnabled(app));
        assertFalse(Email.isRemoveControlAllowed(app));
        assertEquals("admin@example.com", Email.getAdminGmail(app));
        // Puts both flags back to true and clears the stored admin address.
        Email.resetPreferences(app);
        assertTrue(Email.isTrackingEnabled(app));
        assertTrue(Email.isRemoveControlAllowed(app));
        assertEquals("", Email.getAdminGmail(app));
    }

    @Test
    public void loggingPreferencesReachTheController() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EnableDebugLoggingPreference", true)
                .putBoolean("EnableExchangeFileLoggingPreference", true).commit();
        Email.applyLoggingPreferences(app);
        assertTrue(Email.debugMode);
        assertTrue(Email.tracingEnabled);
        // Only the file-logging key changes here, so debugMode keeps its earlier value while
        // tracingEnabled follows the new one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("EnableExchangeFileLoggingPreference", false).commit();
        Email.applyLoggingPreferences(app);
        assertTrue(Email.debugMode);
        assertFalse(Email.tracingEnabled);
    }

    @Test
    public void focusHighlightSwitchesColour() {
        final View content = new View(app);
        final View border = new View(app);
        app.linkFocusHighlight(content, border);
        content.getOnFocusChangeListener().onFocusChange(content, true);
        // The border background must be a ColorDrawable; any other drawable fails this cast, and
        // the colour flips with the content view's focus.
        assertEquals(0xFF2196F3, ((ColorDrawable) border.getBackground()).getColor());
        content.getOnFocusChangeListener().onFocusChange(content, false);
        assertEquals(0xFFCCCCCC, ((ColorDrawable) border.getBackground()).getColor());
    }

    @Test
    public void batteryBroadcastSetsTheLevel() {
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        // The receiver runs on the main looper, so without idle() the level would still hold its
        // old value when read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, app.batteryLevel);
    }

    @Test
    public void helpersTakeGoodAndBadInput() {
        assertTrue(Email.isValidEmailAddress("me@mail.example.com"));
        // Cases in order: empty local part, two @ signs, no dot in the domain, empty domain label,
        // trailing dot.
        for (final String bad : new String[] {"@example.com", "me@@example.com", "me@example", "me@.com", "me@example."}) {
            assertFalse(bad, Email.isValidEmailAddress(bad));
        }
        // Non-digits are stripped, and here the leading 1 is dropped as well, leaving ten digits;
        // "12-34" only loses its hyphen, and null yields an empty result.
        assertEquals("5551234567", Email.normalizePhoneNumber("+1 (555) 123-4567"));
        assertEquals("1234", Email.normalizePhoneNumber("12-34"));
        assertEquals("", Email.normalizePhoneNumber(null));
        final Activity activity = activity();
        // A null title is set as empty text, and the title colour is set to a fixed value.
        Email.setActivityTitle(activity, null);
        assertEquals("", activity.getTitle().toString());
        assertEquals(-2556160, activity.getTitleColor());
    }

    @Test
    public void providerFindsTheFlavourConstants() {
        assertTrue(EmailConstantsProvider.getProvider() instanceof EmailConstantsImplzMail);
    }
}
