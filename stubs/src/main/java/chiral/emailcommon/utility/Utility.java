package chiral.emailcommon.utility;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside library chiral.emailcommon: runs work off the calling thread.
 */
public final class Utility {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    private Utility() {
    }

    public static void runAsyncParallel(Runnable runnable) {
        POOL.execute(runnable);
    }
}
