/*
 * Focus-driven styling helpers: a rounded search box whose border turns yellow while focused, a
 * narrower window for subtitle dialogs, and a list that redraws its rows when focus enters or
 * leaves it.
 */
package tv.dorsavik.iptv;

import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Locale;

public final class FocusFrames {
    public static void search(final EditText input) {
        input.setOnFocusChangeListener((view, focused) -> {
            float density = input.getResources().getDisplayMetrics().density;
            GradientDrawable box = new GradientDrawable();
            box.setColor(0xff0b1c2d);
            box.setCornerRadius(9.0F * density);
            // Border width is one dp rounded, never below 1 px; only its colour depends on focus.
            box.setStroke(Math.max(1, Math.round(density)), focused ? 0xffffd600 : 0xff173c52);
            input.setBackground(box);
        });
        // Apply the frame for the current focus state as well.
        input.post(() -> {
            if (input.getOnFocusChangeListener() != null) {
                input.getOnFocusChangeListener().onFocusChange(input, input.hasFocus());
            }
        });
    }

    /**
     * Acts only when the options text contains "subtitle" in any letter case. The width shrinks to
     * 60% only when it is a positive pixel value, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
     * left alone; for example 1000 px becomes 600 px.
     */
    public static void subtitle(Window dialogWindow, String options) {
        if (dialogWindow == null || options == null || !options.toLowerCase(Locale.ROOT).contains("subtitle")) return;
        WindowManager.LayoutParams attrs = dialogWindow.getAttributes();
        if (attrs.width > 0) {
            attrs.width = Math.round(attrs.width * 0.60F);
            dialogWindow.setAttributes(attrs);
        }
    }

    public static void list(final ListView list, final BaseAdapter adapter) {
        // Redraw when focus enters or leaves this list.
        list.setOnFocusChangeListener((view, focused) -> adapter.notifyDataSetChanged());
    }
}
