package tv.dorsavik.iptv;

import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ListView;

import java.util.WeakHashMap;

/** Digits typed on the menu pick provider category N (menu row N + 1, after All and Favorites). */
public final class CategoryShortcuts {
    private static final WeakHashMap<MediaBrowser, long[]> TYPED = new WeakHashMap<>(); // {number, when}

    public static void install(MediaBrowser browser) {
        ListView menu = browser.menu;
        // The menu's key listener is the browser's, so digits arrive as unhandled keys (API 28+;
        // older systems go without the shortcuts).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        menu.addOnUnhandledKeyEventListener((view, event) -> {
            int code = event.getKeyCode();
            int digit = code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9 ? code - KeyEvent.KEYCODE_0
                    : code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9 ? code - KeyEvent.KEYCODE_NUMPAD_0 : -1;
            if (digit < 0 || !menu.hasFocus()) return false;
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            long now = SystemClock.uptimeMillis();
            long[] typed = TYPED.computeIfAbsent(browser, key -> new long[2]);
            // Digits within a second of each other make one number.
            long number = now - typed[1] <= 1000 ? typed[0] * 10 + digit : digit;
            typed[0] = number + 1 < menu.getCount() ? number : digit;
            typed[1] = now;
            if (typed[0] >= 1 && typed[0] + 1 < menu.getCount()) menu.setSelection((int) typed[0] + 1);
            return true;
        });
    }

    /** After digits, opens the selected category (true) and forgets the digits. */
    public static boolean enter(MediaBrowser browser) {
        long[] typed = TYPED.remove(browser);
        if (typed == null || typed[0] < 1) return false;
        // The click comes back here, finds no digits, and the browser opens the category.
        int position = browser.menu.getSelectedItemPosition();
        browser.menu.performItemClick(browser.menu.getSelectedView(), position, position);
        return true;
    }
}
