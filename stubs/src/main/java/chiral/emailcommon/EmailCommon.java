package chiral.emailcommon;

import android.content.Context;

/**
 * Stand-in for the outside library chiral.emailcommon, which no registry serves: only what the app
 * calls. init keeps the application context for the library.
 */
public final class EmailCommon {

    private static Context context;

    private EmailCommon() {
    }

    public static void init(Context context) {
        EmailCommon.context = context.getApplicationContext();
    }
}
