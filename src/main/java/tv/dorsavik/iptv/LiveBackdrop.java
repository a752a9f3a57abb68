/*
 * Rearranges a LiveScreen once so the preview player fills the area to the right of the channel
 * list, above a guide strip docked at the bottom. apply detaches playerFrame from the overlay,
 * shifts the channel list left and drops its side padding, and places the player at the back of
 * the screen. It then lays a left-to-right shade over the lists and pins the overlay, with its
 * guide, to the bottom right. Every later position is derived from the channel list's right edge,
 * leftMargin.
 */
package tv.dorsavik.iptv;


import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class LiveBackdrop {

    // Moves the preview player behind the channel list and docks the overlay at the bottom
    public static void apply(LiveScreen screen) {
        LiveOverlay overlay = screen.overlay;
        // The parent check makes the method effective only once: after the first call playerFrame
        // belongs to the screen rather than the overlay, so any repeat call returns here.
        if (overlay == null || overlay.playerFrame == null || overlay.playerFrame.getParent() != overlay) return;
        View backdrop = screen.getChildAt(0);
        // The screen's first child is hidden, and the player inserted at index 0 below takes its
        // place at the back.
        if (backdrop != null) backdrop.setVisibility(View.GONE);
        FrameLayout glass = overlay.playerFrame;
        overlay.removeView(glass);

        float density = screen.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.BLACK);
        background.setCornerRadius(12f * density);
        glass.setBackground(background);
        // Clipping to the outline makes the video follow the 12dp rounded corners.
        glass.setClipToOutline(true);

        FrameLayout.LayoutParams list = (FrameLayout.LayoutParams) screen.channelList.getLayoutParams();
        int rightPadding = screen.channelList.getPaddingRight();
        int categoryPadding = screen.categoryList.getPaddingRight();
        list.leftMargin -= categoryPadding;
        // The list moves left by the category list's right padding, and its right edge moves left
        // by its own right padding: left 300, width 400, category padding 20 and right padding 16
        // give left 280 and width 404, ending at 684 instead of 700.
        list.width += categoryPadding - rightPadding;
        screen.channelList.setPadding(0, screen.channelList.getPaddingTop(), 0, screen.channelList.getPaddingBottom());
        screen.channelList.setLayoutParams(list);
        // This is the channel list's right edge, where the player and the overlay start and the
        // shade ends.
        int leftMargin = list.leftMargin + list.width;

        // The guide is half the screen height, capped at 190dp, so a 1080-pixel-high screen at
        // density 2 gives min(540, 380) = 380.
        int guideHeight = Math.min(screen.getResources().getDisplayMetrics().heightPixels / 2, Math.round(190f * density));
        int gap = Math.round(4f * density);

        FrameLayout.LayoutParams beneath = new FrameLayout.LayoutParams(-1, -1);
        beneath.leftMargin = leftMargin; beneath.topMargin = Math.round(65f * density);
        int categoryTop = beneath.topMargin;
        int paddingTop = screen.channelList.getPaddingTop();
        int paddingBottom = screen.channelList.getPaddingBottom();
        // The inset leaves the top 65dp of the list undrawn, so the colour starts at the same
        // height as the player's top margin.
        screen.channelList.setBackground(new InsetDrawable(new ColorDrawable(0xFF1A2B40), 0, categoryTop, 0, 0));
        screen.channelList.setPadding(0, paddingTop, 0, paddingBottom);
        // The bottom margin keeps the player 4dp above the guide strip docked beneath it.
        beneath.rightMargin = 0; beneath.bottomMargin = gap + guideHeight;
        screen.addView(glass, 0, beneath);

        View fade = new View(screen.getContext());
        fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xE706101D, 0x7006101D, 0x0806101D}));
        // Index 1 puts the shade just above the player and below the remaining children, spanning
        // from the left edge to leftMargin and fading from dense to nearly clear.
        screen.addView(fade, 1, new FrameLayout.LayoutParams(leftMargin, -1));

        FrameLayout.LayoutParams lower = (FrameLayout.LayoutParams) overlay.getLayoutParams();
        lower.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lower.leftMargin = leftMargin; lower.rightMargin = 0; lower.topMargin = 0; lower.bottomMargin = 0;
        lower.width = -1; lower.height = guideHeight;
        overlay.setLayoutParams(lower);

        if (screen.guide != null) {
            LinearLayout.LayoutParams guideParams =
                    (LinearLayout.LayoutParams) screen.guide.getLayoutParams();
            guideParams.width = -1;
            guideParams.height = -1;
            guideParams.leftMargin = 0;
            guideParams.rightMargin = 0;
            guideParams.topMargin = 0;
            guideParams.bottomMargin = 0;
            screen.guide.setLayoutParams(guideParams);
            // Blocking descendant focus keeps D-pad navigation out of the guide's rows.
            screen.guide.setDescendantFocusability(
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            GradientDrawable solid = new GradientDrawable();
            solid.setColor(0xFF101C2C);
            solid.setCornerRadius(8f * density);
            screen.guide.setBackground(solid);
        }

    }
}
