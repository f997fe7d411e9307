/*
 * Android service that is started with a reschedule action and refuses binding; actionReschedule
 * sends an explicit Intent that names this class and carries ACTION_RESCHEDULE as its action.
 */
package com.meltaria.zmailcore.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public final class MailService extends Service {

    public static final String ACTION_RESCHEDULE = "com.meltaria.zmailcore.core.service.MailService.ACTION_RESCHEDULE";

    /**
     * Starts the service with the reschedule action.
     */
    public static void actionReschedule(Context context) {
        context.startService(new Intent(context, MailService.class).setAction(ACTION_RESCHEDULE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
