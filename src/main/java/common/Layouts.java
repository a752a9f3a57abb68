/*
 * Builds vertical panels, text views, spacers and focusable buttons in code, with dp sizes passed
 * through Dimens.dp. It also holds one single-thread executor shared by callers for background
 * work.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Views built in code in the app's style, and the shared background executor. */
public final class Layouts {
    /**
     * With one thread, submitted tasks run one after another in the order they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static LinearLayout newPanel(Activity activity) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        return panel;
    }

    public static TextView text(Context ctx, String value, int size, int color) {
        TextView view = new TextView(ctx);
        view.setText(value);
        // setTextSize with a plain number takes scaled pixels (sp).
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    public static void addSpacer(LinearLayout parent, int dp) {
        // -1 is MATCH_PARENT width; the height is the given dp in pixels.
        parent.addView(new View(parent.getContext()), new LinearLayout.LayoutParams(-1, Dimens.dp(parent.getContext(), dp)));
    }

    /** A focusable button: dark fill, white text, a yellow outline while focused. */
    public static TextView button(Context ctx, String label, View.OnClickListener click) {
        TextView view = text(ctx, label, 16, 0xffffffff);
        view.setGravity(Gravity.CENTER);
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackground(shape(ctx, false));
        // Every focus change installs a fresh drawable. Only the focused one has the outline.
        view.setOnFocusChangeListener((v, focused) -> v.setBackground(shape(ctx, focused)));
        view.setOnClickListener(click);
        return view;
    }

    private static GradientDrawable shape(Context ctx, boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xff1a2b40);
        // The corners are 8 dp, and the focused outline is 2 dp wide.
        drawable.setCornerRadius(Dimens.dp(ctx, 8));
        if (focused) drawable.setStroke(Dimens.dp(ctx, 2), 0xffffd600);
        return drawable;
    }
}
