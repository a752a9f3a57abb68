package catalog;

import android.content.Context;

/** Holds the library import's thread. */
public final class ImportThread {
    public static volatile Thread worker;

    /** True while the import runs. */
    public static boolean running(Context context) {
        Thread current = worker;
        return current != null && current.isAlive();
    }
}
