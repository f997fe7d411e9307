/*
 * Process-wide singleton whose methods write Email's shared state; getInstance ignores its
 * Context.
 */
package com.meltaria.zmailcore.core.common;

import android.content.Context;

import com.meltaria.zmailcore.core.Email;

public final class Controller {

    private static Controller instance;

    private Controller() {
    }

    public static synchronized Controller getInstance(Context context) {
        if (instance == null) {
            instance = new Controller();
        }
        return instance;
    }

    public void resetVisibleLimits() {
        Email.getInstance().setVisibleLimit(-1);
    }

    /**
     * Flags as Email.applyLoggingPreferences builds them: debug 1, exchange 2, exchange file 4.
     */
    public void serviceLogging(int debugFlags) {
        // Bit 1 alone drives debugMode, and either bit 2 or bit 4 enables tracing: flags 5 set
        // both, flags 4 sets only tracing.
        Email.debugMode = (debugFlags & 1) != 0;
        Email.tracingEnabled = (debugFlags & (2 | 4)) != 0;
    }
}
