package com.meltaria.zmailcore.core.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Email.updateComponentStates while an account exists, stopped when none does.
 */
public final class AttachmentDownloadService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it runs only as a started service.
        return null;
    }
}
