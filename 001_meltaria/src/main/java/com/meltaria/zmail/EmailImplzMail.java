/*
 * Supplies the zMail flavour of the Email application with fixed answers: no syncing, no offline
 * mode, no secure storage, no tablet mode, the WebViewLight theme, and resume, pause and bind
 * hooks that do nothing. Only getAppVersion consults the system.
 */
package com.meltaria.zmail;

import android.content.pm.PackageManager;
import android.view.View;

import com.meltaria.zmailcore.core.Email;
import com.meltaria.zmailcore.core.ThemeType;
import com.meltaria.zmailcore.core.support.DataStore;
import com.meltaria.zmailcore.core.support.Notifier;
import com.meltaria.zmailcore.core.sync.SyncController;

/**
 * The zMail flavour's application, named in the manifest. It has no data store, notifier or sync
 * controller yet.
 */
public final class EmailImplzMail extends Email {

    @Override
    public boolean isSyncing() {
        return false;
    }

    @Override
    public void onResumeHook() {
    }

    @Override
    public void onPauseHook() {
    }

    @Override
    public boolean isOfflineMode() {
        return false;
    }

    @Override
    public ThemeType getThemeType() {
        return ThemeType.WebViewLight;
    }

    @Override
    public boolean isSecureStorage() {
        return false;
    }

    /**
     * Reads versionName from the package manager for this app's own package and returns the empty
     * string if the lookup fails; versionName itself can be null when the manifest sets none.
     */
    @Override
    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @Override
    public boolean isTabletMode() {
        return false;
    }

    @Override
    public DataStore getDataStore() {
        return null;
    }

    @Override
    public void bindView(View view) {
    }

    @Override
    public Notifier getNotifier() {
        return null;
    }

    @Override
    public SyncController getSyncController() {
        return null;
    }
}
