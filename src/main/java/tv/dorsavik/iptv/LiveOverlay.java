/*
 * Stacks a rounded black player frame, clipped to its outline, over a scrolling guide that is 190
 * dp high and 8 dp below it. The guide field holds the ScrollView itself, not the row layout
 * inside it.
 */
package tv.dorsavik.iptv;

import common.Dimens;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** The live screen's overlay: the player frame above the guide (a scroll view of programme rows). */
public class LiveOverlay extends LinearLayout {
    public FrameLayout playerFrame;
    public ViewGroup guide;

    public LiveOverlay(Context context) {
        super(context);
        setOrientation(VERTICAL);
        playerFrame = new FrameLayout(context);
        playerFrame.setBackground(shape(0xff000000, 12));
        playerFrame.setClipToOutline(true);
        // A zero height with weight 1 gives the frame all the height the guide leaves.
        addView(playerFrame, new LinearLayout.LayoutParams(-1, 0, 1f));
        ScrollView scroll = new ScrollView(context);
        // Making the scroll view focusable lets the D-pad reach the guide even when no row can
        // take focus, and fillViewport stretches the rows to the visible height.
        scroll.setFocusable(true);
        scroll.setFillViewport(true);
        scroll.setBackground(shape(0xff101c2c, 8));
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        scroll.addView(rows);
        LinearLayout.LayoutParams guideLayout = new LinearLayout.LayoutParams(-1, Dimens.dp(context, 190));
        guideLayout.topMargin = Dimens.dp(context, 8);
        addView(scroll, guideLayout);
        guide = scroll;
    }

    /**
     * Gives a flat rounded fill; the radius is given in dp and converted for the screen's density.
     */
    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(Dimens.dp(getContext(), radius));
        return drawable;
    }
}
