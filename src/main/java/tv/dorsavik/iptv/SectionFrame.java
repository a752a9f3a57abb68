package tv.dorsavik.iptv;

import common.Dimens;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Frames and places the movie and series browser's parts: rounded dark fills, 1 px outlines. */
public final class SectionFrame {
    static GradientDrawable box(View view, int fill, int stroke, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill);
        shape.setCornerRadius(Dimens.dp(view.getContext(), radius));
        shape.setStroke(1, stroke);
        return shape;
    }

    private static String name(String type) { return "vod".equals(type) ? "Movie" : "Series"; }

    public static void media(FrameLayout root) { root.setBackgroundColor(0xff07111f); }
    public static void movieMedia(FrameLayout root, String type) { root.setContentDescription("vod".equals(type) ? "Movies" : "Series"); }
    public static void moviePreview(FrameLayout preview, String type) { preview.setContentDescription(name(type) + " preview"); }
    public static void movieInfo(LinearLayout information) { information.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS); }
    /** The top controls end left of the home header's actions, which HomeHeader puts at the top right. */
    public static void movieContent(LinearLayout content, String type) {
        content.setClipToPadding(false);
        content.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            View actions = view.getRootView().findViewWithTag("dorsavik-home-account-actions"), row = content.getChildAt(0);
            int end = actions == null ? 0 : actions.getMeasuredWidth() + Dimens.dp(view.getContext(), 18);
            if (row != null && row.getPaddingRight() != end) row.post(() -> row.setPadding(row.getPaddingLeft(), 0, end, 0));
        });
    }
    public static void movieRows(FrameLayout rows, String type) { rows.setClipToPadding(false); }
    public static void menu(LinearLayout sidebar) { sidebar.setBackground(box(sidebar, 0xff1a2b40, 0xffffffff, 9)); }

    public static void movieMenu(LinearLayout sidebar, String type) {
        if (sidebar.getChildAt(0) instanceof TextView) Translation.setText((TextView) sidebar.getChildAt(0), name(type) + " categories");
    }

    /** The open menu covers the preview's left side, so the preview dims behind it. */
    public static void movieMain(LinearLayout main, String type, boolean menuVisible, FrameLayout preview) {
        if (preview != null) preview.setAlpha(menuVisible ? 0.55f : 1f);
    }

    /** Past the first row, the rows' top edge fades out. */
    public static void movieSelected(GridView grid, int position) {
        grid.setFadingEdgeLength(Dimens.dp(grid.getContext(), 16));
        grid.setVerticalFadingEdgeEnabled(position >= grid.getNumColumns());
    }

    /** A playing preview has a yellow outline, a resting one white. */
    public static void mediaPlaying(FrameLayout contentRoot, boolean playing, String type) {
        View root = contentRoot.getChildAt(0), preview = root instanceof ViewGroup ? ((ViewGroup) root).getChildAt(0) : null;
        if (preview != null) preview.setForeground(box(preview, 0, playing ? 0xffffd600 : 0xffffffff, 12));
    }

    /** Resting: 54 dp, below the top controls; playing: 10 dp, so the preview grows upwards. */
    public static int previewTop(FrameLayout preview, boolean playing, String type) {
        return Dimens.dp(preview.getContext(), playing ? 10 : 54);
    }

    /** 10 dp below the expanded preview: it ends 265 dp above the bottom, the menu's row 10 dp (starting at 54 dp). */
    public static int sidebarTop(LinearLayout sidebar, String type) {
        View row = (View) sidebar.getParent();
        int height = row != null && row.getHeight() > 0 ? row.getHeight()
                : sidebar.getResources().getDisplayMetrics().heightPixels - Dimens.dp(sidebar.getContext(), 64);
        return Math.max(0, height - Dimens.dp(sidebar.getContext(), 245));
    }

    public static void panel(FrameLayout container, LinearLayout panel) {
        container.setBackgroundColor(0xff07111f);
        panel.setClipToOutline(true);
    }
}
