/*
 * Keeps one Preview record per HomeActivity in a weak map, holding a main-thread handler, the
 * delayed task, the added frame and its player. start replaces any earlier record and schedules
 * show() after DELAY; show() checks that the record is still current and the home screen is still
 * eligible, adds a 320x180 dp frame with a video surface and the channel's title to contentRoot,
 * then starts a LivePlayer on the channel's live stream. cancel() is the single teardown path: it
 * removes the record, drops the pending task, releases the player and detaches the frame. Stream
 * errors and failed starts also go through it.
 */
package tv.dorsavik.iptv;

import common.Dimens;
import core.LivePlayer;
import core.MediaItem;
import core.VodCatalog;
import core.XtreamApiClient;
import playback.PlayerError;
import playback.PreviewListener;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.WeakHashMap;

/**
 * A few seconds after the home section starts, the first live favorite outside a locked category
 * previews muted in a small box at the bottom right, unless a key or touch (Screensaver.interaction) came first.
 */
public final class StartupFavorite {
    /**
     * In milliseconds: four seconds.
     */
    private static final long DELAY = 4000;
    private static final String TAG = "dorsavik-startup-favorite";
    /**
     * Keys are held weakly; each activity has at most one record, since start() cancels the
     * previous one.
     */
    private static final WeakHashMap<HomeActivity, Preview> PREVIEWS = new WeakHashMap<>();

    private static final class Preview {
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable pending;
        FrameLayout frame;
        LivePlayer player;
    }

    public static void start(HomeActivity home) {
        // Cancelling first makes a repeated start restart the countdown instead of leaving two
        // previews scheduled.
        cancel(home);
        Preview preview = new Preview();
        preview.pending = () -> show(home, preview);
        PREVIEWS.put(home, preview);
        preview.handler.postDelayed(preview.pending, DELAY);
    }

    public static boolean playing(HomeActivity home) {
        Preview preview = PREVIEWS.get(home);
        // True while the frame is attached, which is not the same as video having rendered.
        return preview != null && preview.frame != null && preview.frame.getParent() != null;
    }

    /** Drops the pending start and any playing preview. */
    public static void cancel(HomeActivity home) {
        // Removing the record first makes it no longer current, so show() or an error callback
        // still holding it does nothing.
        Preview preview = PREVIEWS.remove(home);
        if (preview == null) return;
        preview.handler.removeCallbacks(preview.pending);
        LivePlayer player = preview.player;
        // The field is cleared before release so the surface callbacks, which check it, stop
        // touching the released player.
        preview.player = null;
        if (player != null) player.release();
        if (preview.frame != null && preview.frame.getParent() != null)
            ((ViewGroup) preview.frame.getParent()).removeView(preview.frame);
    }

    private static void show(HomeActivity home, Preview preview) {
        // A task that belongs to a cancelled or replaced record ends here without doing anything.
        if (PREVIEWS.get(home) != preview) return;
        ArrayList<MediaItem> favorites = VodCatalog.favorites(home, "live");
        HashSet<String> locked = ParentalControl.locked(home, "live");
        // Channels in locked categories are dropped, so the first remaining favorite is the one
        // shown.
        favorites.removeIf(channel -> locked.contains(channel.categoryId));
        XtreamApiClient client = XtreamApiClient.from(home);
        // Any failed condition tears the record down; nothing is rescheduled, so there is no retry
        // until start() is called again.
        if (!home.isHomeSection() || !home.hasWindowFocus() || favorites.isEmpty() || client == null) {
            cancel(home);
            return;
        }
        MediaItem channel = favorites.get(0);
        FrameLayout frame = new FrameLayout(home);
        frame.setTag(TAG);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(Color.BLACK);
        fill.setCornerRadius(Dimens.dp(home, 12));
        frame.setBackground(fill);
        // Clipping to the rounded background's outline keeps the video inside the 12 dp corners.
        frame.setClipToOutline(true);
        GradientDrawable outline = new GradientDrawable();
        outline.setCornerRadius(Dimens.dp(home, 12));
        // At least 1 px, even if 1 dp rounds down to 0.
        outline.setStroke(Math.max(1, Dimens.dp(home, 1)), Color.WHITE);
        frame.setForeground(outline);
        SurfaceView video = new SurfaceView(home);
        frame.addView(video, new FrameLayout.LayoutParams(-1, -1));
        TextView name = new TextView(home);
        name.setText(channel.title);
        name.setTextSize(13);
        name.setTextColor(Color.WHITE);
        name.setShadowLayer(4, 0, 1, Color.BLACK);
        name.setSingleLine(true);
        name.setPadding(Dimens.dp(home, 10), 0, Dimens.dp(home, 10), Dimens.dp(home, 6));
        frame.addView(name, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // 320x180 dp is 16:9, anchored 24 dp from the bottom and right edges.
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(Dimens.dp(home, 320), Dimens.dp(home, 180),
                Gravity.BOTTOM | Gravity.RIGHT);
        place.rightMargin = place.bottomMargin = Dimens.dp(home, 24);
        home.contentRoot.addView(frame, place);
        preview.frame = frame;

        LivePlayer player = new LivePlayer(home, null, true);
        preview.player = player;
        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            // The surface may appear before or after playback starts; it is handed to the player
            // whenever it is created.
            @Override public void surfaceCreated(SurfaceHolder holder) { if (preview.player != null) player.setSurface(holder); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) { if (preview.player != null) player.setSurface(null); }
        });
        // A stream that fails takes the box away again.
        player.addPreviewListener(new PreviewListener() {
            @Override public void onRendered() {}
            // The identity check keeps a late error from an old player from cancelling a newer
            // record.
            @Override public void onError(PlayerError error) { if (PREVIEWS.get(home) == preview) cancel(home); }
        });
        try {
            // play, prepare and start run in this order; an exception from any of them removes the
            // box.
            player.play(0L, client.streamUrl("live", channel.id, channel.streamId), client.userAgent);
            player.prepare();
            player.start();
        } catch (Exception failed) {
            cancel(home);
        }
    }
}
