/*
 * Draws yellow rounded outlines as view foregrounds, replacing any foreground already set. frame
 * outlines a single view, and centerPanel outlines a padded panel just outside its side paddings
 * and sets its background colour. apply frames the root and chosen children of a layout with at
 * least four children.
 */
package tv.dorsavik.iptv;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.view.ViewGroup;

public final class GuideFrames {
    public static void frame(View focusedView) {
        final float density = focusedView.getResources().getDisplayMetrics().density;
        GradientDrawable outline = new GradientDrawable();
        outline.setColor(Color.TRANSPARENT);
        outline.setCornerRadius(8.0F * density);
        // The outline is inset so the stroke stays inside the view's bounds.
        outline.setStroke(1, 0xffffd600);
        // Inset is one dp rounded, never below 1 px, while the stroke itself is 1 px at any
        // density.
        InsetDrawable insetOutline = new InsetDrawable(outline, Math.max(1, Math.round(density)));
        focusedView.setForeground(insetOutline);
    }

    /**
     * The outline sits 12 dp outside each side padding, never closer than 1 px to the edge, and 8
     * dp in from top and bottom; with 595 px padding at density 2 the side insets are 571 px. The
     * background colour set here replaces any set earlier.
     */
    public static void centerPanel(View panel) {
        float density = panel.getResources().getDisplayMetrics().density;
        int horizontalInset = Math.round(12.0F * density);
        GradientDrawable outline = new GradientDrawable();
        outline.setColor(Color.TRANSPARENT);
        outline.setCornerRadius(10.0F * density);
        outline.setStroke(1, 0xffffd600);
        panel.setBackgroundColor(0xff102033);
        InsetDrawable centeredOutline = new InsetDrawable(outline,
                Math.max(1, panel.getPaddingLeft() - horizontalInset),
                Math.round(8.0F * density),
                Math.max(1, panel.getPaddingRight() - horizontalInset),
                Math.round(8.0F * density));
        panel.setForeground(centeredOutline);
    }

    public static void apply(ViewGroup root) {
        // Deferred to a later UI-thread pass so children added after this call in the same pass
        // are framed too.
        root.post(() -> {
            frame(root);
            // Only the root is framed with fewer than four children; otherwise each child of the
            // first, the second and third directly, and each child of the fourth are framed, the
            // grouped ones only when they are ViewGroups.
            if (root.getChildCount() < 4) return;
            View top = root.getChildAt(0);
            if (top instanceof ViewGroup) {
                ViewGroup topBar = (ViewGroup)top;
                for (int i = 0; i < topBar.getChildCount(); i++) frame(topBar.getChildAt(i));
            }
            frame(root.getChildAt(1));
            frame(root.getChildAt(2));
            View player = root.getChildAt(3);
            if (player instanceof ViewGroup) {
                ViewGroup playerRow = (ViewGroup)player;
                for (int i = 0; i < playerRow.getChildCount(); i++) frame(playerRow.getChildAt(i));
            }
        });
    }
}
