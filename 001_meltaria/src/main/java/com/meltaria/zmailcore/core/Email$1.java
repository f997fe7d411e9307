package com.meltaria.zmailcore.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class Email$1 extends BroadcastReceiver {
    
    final Email ownerEmail;

    Email$1(Email owner) {
        super();
        this.ownerEmail = owner;
    }

    /**
     * Stores the raw level extra, not divided by the broadcast's scale. It falls back to -1 when
     * the extra is absent.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra("level", -1);
        ownerEmail.batteryLevel = level;
    }
}
