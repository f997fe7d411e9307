package com.meltaria.zmailcore.core;

import android.content.Context;

/**
 * Lets updateComponentStates run through Utility.runAsyncParallel.
 */
final class Email$2 implements Runnable {

    private final Context context;

    Email$2(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        // The returned flag is ignored here.
        Email.updateComponentStates(context);
    }
}
