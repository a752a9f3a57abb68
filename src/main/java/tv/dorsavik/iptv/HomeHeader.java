/*
 * Builds a three-button action bar (add playlist, update, settings) pinned to the top-right of an
 * activity's root frame, shown only on the home, vod and series sections. attach first removes any
 * bar left from an earlier call. It then builds each button through button, which wires focus
 * styling and the click action, and gives the update button a circular look of its own. The
 * buttons go into the caller's focus list in on-screen order, and all sizes pass through dp so
 * they scale with screen density.
 */
package tv.dorsavik.iptv;

import common.FrameActivity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class HomeHeader {
    private static final String TAG = "dorsavik-home-account-actions";

    /**
     * Converts dp to pixels by multiplying by the display density and rounding, so 42 at density
     * 1.5 gives 63.
     */
    private static int dp(FrameActivity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public static void attach(FrameActivity activity, ArrayList<View> focusable) {
        // Finding the old bar by tag lets attach run on every section change without stacking
        // copies, and because removal happens before the section check, leaving an allowed section
        // clears the bar.
        View old = activity.root.findViewWithTag(TAG);
        if (old != null) activity.root.removeView(old);

        // Only shown on the home section and the movie/series sections
        boolean allowed = (activity instanceof HomeActivity && (((HomeActivity)activity).isHomeSection()
                || "vod".equals(((HomeActivity)activity).section) || "series".equals(((HomeActivity)activity).section)));
        if (!allowed) return;

        LinearLayout actions = new LinearLayout(activity);
        actions.setTag(TAG);
        actions.setGravity(Gravity.CENTER_VERTICAL);

        TextView update = button(activity, "↑", () -> UpdateMenu.open(activity));
        update.setTextSize(21f);
        // A view keeps only one focus listener, so this replaces the rounded-rectangle styling
        // that button installed with the circular one.
        update.setOnFocusChangeListener((v, hasFocus) -> styleUpdate(activity, update, hasFocus));
        styleUpdate(activity, update, false);
        AppUpdater.badge(activity, update);

        TextView add = button(activity, "+  Add playlist", () -> addAccount(activity));
        TextView settings = button(activity, "⚙  Settings", () -> activity.startActivity(new Intent(activity, SettingsActivity.class)));

        // Views are added left to right as add, update, settings, and the focus list below
        // receives them in that same order.
        actions.addView(add, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 42)));
        actions.addView(update, new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42)));
        actions.addView(settings, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 42)));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 42), Gravity.TOP | Gravity.RIGHT);
        params.topMargin = dp(activity, 18);
        params.rightMargin = dp(activity, 18);
        activity.root.addView(actions, params);
        // The caller's list is changed in place, and the three buttons are appended after whatever
        // it already holds.
        focusable.add(add);
        focusable.add(update);
        focusable.add(settings);
        ActivationGate.attachHome(actions, focusable);
    }

    private static TextView button(FrameActivity activity, String label, Runnable action) {
        TextView value = new TextView(activity);
        value.setText(label);
        value.setTextSize(13f);
        value.setSingleLine(true);
        value.setGravity(Gravity.CENTER);
        value.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
        value.setTextColor(0xFFEAF0F7);
        value.setShadowLayer(dp(activity, 2), 0, dp(activity, 1), 0xB0000000);
        value.setFocusable(true);
        value.setClickable(true);
        style(activity, value, false);
        value.setOnFocusChangeListener((v, hasFocus) -> style(activity, value, hasFocus));
        value.setOnClickListener(v -> action.run());
        return value;
    }

    /**
     * Rebuilds the background on every focus change: a filled rounded rectangle when focused and
     * transparent otherwise, inset 4dp on the top, right and bottom so neighbouring buttons keep a
     * gap.
     */
    private static void style(FrameActivity activity, TextView value, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(focused ? 0xFFD9DCE1 : 0x00000000);
        shape.setCornerRadius(dp(activity, 8));
        value.setBackground(new InsetDrawable(shape, 0, dp(activity, 4), dp(activity, 4), dp(activity, 4)));
        value.setTextColor(focused ? 0xFF102033 : 0xFFEDF4FA);
        // Padding is set again after setBackground because a background with insets reports them
        // as padding, which would replace the 10dp side padding.
        value.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
    }

    private static void styleUpdate(FrameActivity activity, TextView value, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(focused ? 0xFFD9DCE1 : 0x00000000);
        shape.setStroke(dp(activity, 1), 0xFFFFFFFF);
        value.setBackground(new InsetDrawable(shape, dp(activity, 3)));
        value.setTextColor(focused ? 0xFF102033 : 0xFFFFFFFF);
        // Zero padding keeps the arrow glyph centred in the 42dp circle once the inset background
        // is applied.
        value.setPadding(0, 0, 0, 0);
    }

    /**
     * Opens the sign-in screen in playlist-manager mode with the same extras that the
     * ImportRecovery button sends.
     */
    private static void addAccount(FrameActivity activity) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putExtra("add_provider_account", true);
        intent.putExtra("playlist_manager", true);
        activity.startActivity(intent);
    }

}
