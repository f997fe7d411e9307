package chiral.emailcommon.utility;

import android.os.StrictMode;

/**
 * Stand-in for the outside library chiral.emailcommon: turns Android's StrictMode on or off.
 */
public final class StrictModeHelper {

    private StrictModeHelper() {
    }

    public static void enableStrictMode(boolean enabled) {
        if (enabled) {
            StrictMode.enableDefaults();
        } else {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }
}
