/*
 * Adds a focusable "Continue Watching" button to the end of a given top bar; clicking it opens
 * MyListActivity with the continue_watching extra set to true.
 */
package tv.dorsavik.iptv;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class FavoriteHistoryTab {
    public static void add(final Activity activity, LinearLayout topbar) {
        final float density = activity.getResources().getDisplayMetrics().density;
        final TextView history = new TextView(activity);
        history.setText("Continue Watching");
        history.setContentDescription("Continue watching");
        history.setTextSize(12.0F);
        history.setSingleLine(true);
        history.setGravity(Gravity.CENTER);
        history.setTextColor(0xffffffff);
        history.setFocusable(true);
        history.setClickable(true);
        // Until focus first changes no background is set; after that, a focused button gets a dark
        // fill and a yellow border at least 1 px wide, and an unfocused one a transparent fill.
        history.setOnFocusChangeListener((view, focused) -> {
            GradientDrawable background = new GradientDrawable();
            background.setColor(focused ? 0xff203a50 : 0);
            background.setCornerRadius(8.0F * density);
            if (focused) background.setStroke(Math.max(1, Math.round(density)), 0xffffd600);
            history.setBackground(background);
        });
        history.setOnClickListener(view -> {
            try {
                // The activity class is looked up by name at run time; if it cannot be found the
                // error is logged and nothing opens.
                Intent intent = new Intent(activity, Class.forName("tv.dorsavik.iptv.MyListActivity"));
                intent.putExtra("continue_watching", true);
                activity.startActivity(intent);
            } catch (ClassNotFoundException error) {
                Log.e("FavoriteHistoryTab", "Continue Watching unavailable", error);
            }
        });
        // Fixed at 130 by 40 dp with a 4 dp gap on the left.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Math.round(130.0F * density),
                Math.round(40.0F * density));
        params.leftMargin = Math.round(4.0F * density);
        topbar.addView(history, params);
    }
}
