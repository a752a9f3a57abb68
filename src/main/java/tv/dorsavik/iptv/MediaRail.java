package tv.dorsavik.iptv;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

/** Moves focus between the browser's top controls and its grid of cards. */
public final class MediaRail {
    /**
     * Up: focus the first top control (true). Left: one card left (true), or false in the first
     * column so the caller opens the menu.
     */
    public static boolean focus(MediaBrowser browser, boolean up) {
        if (up) {
            for (int i = 0; i < browser.topControls.getChildCount(); i++) {
                View control = browser.topControls.getChildAt(i);
                if (control.isFocusable() && control.getVisibility() == View.VISIBLE) {
                    control.requestFocus();
                    break;
                }
            }
            return true;
        }
        GridView grid = browser.grid;
        int position = grid.getSelectedItemPosition();
        if (position < 0 || position % grid.getNumColumns() == 0) return false;
        grid.setSelection(position - 1);
        return true;
    }

    /** Keeps the selected card's row in view. */
    public static void selected(GridView grid, int position) {
        if (position >= 0) grid.smoothScrollToPosition(position);
    }

    /** Down from a top control returns to the grid; the search box handles Down itself. */
    public static void install(MediaBrowser browser) {
        for (int i = 0; i < browser.topControls.getChildCount(); i++) {
            View control = browser.topControls.getChildAt(i);
            if (!control.isFocusable() || control instanceof EditText) continue;
            control.setOnKeyListener((view, code, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN || code != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                browser.grid.requestFocusFromTouch();
                return true;
            });
        }
    }

    /** Full size for the current card or row, 94% for the others. */
    public static void scale(View row, boolean current) {
        row.setScaleX(current ? 1f : 0.94f);
        row.setScaleY(current ? 1f : 0.94f);
    }
}
