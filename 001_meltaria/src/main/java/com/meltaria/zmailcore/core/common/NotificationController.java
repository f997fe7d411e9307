/*
 * Keeps one controller per application context and lets it register or drop a single content
 * observer on the flavour's account Uri.
 */
package com.meltaria.zmailcore.core.common;

import android.content.Context;
import android.database.ContentObserver;

import com.meltaria.zmailcore.core.EmailConstantsProvider;

public final class NotificationController {

    private static NotificationController instance;
    private final Context context;
    private ContentObserver observer;

    private NotificationController(Context context) {
        this.context = context;
    }

    /**
     * One controller for the running application.
     */
    public static synchronized NotificationController getInstance(Context context) {
        // The contexts are compared by identity, so a different application context creates a new
        // instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new NotificationController(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Observes the accounts, at most once, or stops observing them.
     */
    public synchronized void watchForMessages(boolean watch) {
        if (watch && observer == null) {
            observer = new ContentObserver(null) {
            };
            // Registered with descendants, so changes to the account Uri and to any path below it
            // reach the observer; the null handler means callbacks are not posted through a
            // Handler.
            context.getContentResolver().registerContentObserver(EmailConstantsProvider.getProvider().getAccountUri(), true, observer);
        } else if (!watch && observer != null) {
            context.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }
}
