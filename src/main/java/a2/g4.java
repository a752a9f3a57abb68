package a2;

import android.content.Context;

/** Holds the library import's thread. */
public final class g4 {
    public static volatile Thread d;

    /** True while the import runs. */
    public static boolean d(Context context) {
        Thread worker = d;
        return worker != null && worker.isAlive();
    }
}
