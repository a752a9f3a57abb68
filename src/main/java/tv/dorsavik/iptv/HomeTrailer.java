/*
 * Shows a stream preview of a movie or series inside the given frame. selectFavorite stops the
 * current preview and loads the title's details on a background thread. It passes them to
 * whichever owner was supplied for artwork and, 1.5 s later, starts a LivePlayer on a new
 * SurfaceView. The revision counter, raised by stop, marks every request, so late results, delayed
 * starts and player callbacks from an older selection are dropped. All view work goes through the
 * main-looper handler, and with expand the MediaBrowser owner is told when the first frame renders
 * and again on stop.
 */
package tv.dorsavik.iptv;

import core.LivePlayer;
import core.MediaItem;
import core.XtreamApiClient;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

import playback.PlayerError;
import playback.PreviewListener;

/** Loads the selected title's details for its owner, then previews its stream muted in the frame. */
public final class HomeTrailer {
    private final Activity activity;
    private final FrameLayout frame;
    private final MediaBrowser browser;
    private final FavoritesScreen favorites;
    private final boolean expand;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Raised by every stop; work whose captured copy no longer matches this value is stale.
     */
    private int revision;
    private LivePlayer player;
    private SurfaceView surface;
    private boolean expanded;

    /** With expand, the browser's layout grows while the preview plays. */
    public HomeTrailer(Activity activity, FrameLayout frame, MediaBrowser owner, boolean expand) {
        this.activity = activity; this.frame = frame; browser = owner; favorites = null; this.expand = expand;
    }

    public HomeTrailer(Activity activity, FrameLayout frame, FavoritesScreen owner) {
        this.activity = activity; this.frame = frame; browser = null; favorites = owner; expand = false;
    }

    public void selectFavorite(MediaItem item) {
        stop();
        // Captured after stop's increment, so it identifies this selection alone.
        int request = revision;
        XtreamApiClient client = XtreamApiClient.from(activity);
        // With no account or no item, the call does nothing beyond stopping the old preview.
        if (client == null || item == null) return;
        boolean series = "series".equals(item.type);
        new Thread(() -> {
            JSONObject details = null;
            // A failed details call leaves details null. The movie URL is built without them; a
            // series URL takes the first episode found in them.
            try { details = client.call(series ? "get_series_info" : "get_vod_info", series ? "series_id" : "vod_id", item.id); } catch (Exception ignored) {}
            String url = series ? client.streamUrl("series", item.id, firstEpisode(details)) : client.streamUrl("vod", item.id, item.id);
            JSONObject loaded = details;
            handler.post(() -> {
                if (request != revision) return;
                // Each constructor sets only one owner, so the artwork goes to the browser when
                // there is one and otherwise to the favourites screen.
                if (loaded != null && browser != null) browser.updateArtwork(item, loaded);
                else if (loaded != null) favorites.updateArtwork(item, loaded);
                // The start waits 1500 ms; a stop before then removes it with the handler's other
                // callbacks.
                if (url != null) handler.postDelayed(() -> play(url, client.userAgent), 1500);
            });
        }, "HomeTrailer").start();
    }

    private void play(String url, String userAgent) {
        int request = revision;
        // The surface callbacks compare against started, so a replaced player never gets a
        // surface.
        LivePlayer started = player = new LivePlayer(activity, null, true);
        surface = new SurfaceView(activity);
        surface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { if (player == started) started.setSurface(holder); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) { if (player == started) started.setSurface(null); }
        });
        frame.addView(surface, new FrameLayout.LayoutParams(-1, -1));
        started.addPreviewListener(new PreviewListener() {
            @Override public void onRendered() {
                handler.post(() -> {
                    // The browser grows at most once per preview, and only when expand was given
                    // and the request is still current.
                    if (request != revision || !expand || expanded) return;
                    expanded = true;
                    browser.setPreviewPlaying(true);
                });
            }
            // An error stops the preview only if it comes from the current request.
            @Override public void onError(PlayerError error) { handler.post(() -> { if (request == revision) stop(); }); }
        });
        // A failure while starting also stops it, which removes the surface.
        try { started.play(0, url, userAgent); started.prepare(); started.start(); } catch (Exception failed) { stop(); }
    }

    /** The first episode of the first season listed, or null. */
    private static String firstEpisode(JSONObject details) {
        JSONObject episodes = details == null ? null : details.optJSONObject("episodes");
        // The season is whichever key keys() yields first; an empty episodes object gives null.
        JSONArray season = episodes == null || episodes.length() == 0 ? null : episodes.optJSONArray(episodes.keys().next());
        JSONObject first = season == null ? null : season.optJSONObject(0);
        // For example, episodes {"1": [{"id": "77"}]} gives "77", and an entry without an id gives
        // null.
        return first == null ? null : first.optString("id", null);
    }

    /** Cancels pending work, releases the player and removes its view. */
    public void stop() {
        // Raising the revision makes every captured request stale.
        revision++;
        // This drops every pending post, including the delayed play and the expand and error
        // callbacks.
        handler.removeCallbacksAndMessages(null);
        if (player != null) player.release();
        player = null;
        if (surface != null) frame.removeView(surface);
        surface = null;
        // The browser shrinks back only if it grew for this preview.
        if (expanded) { expanded = false; browser.setPreviewPlaying(false); }
    }
}
