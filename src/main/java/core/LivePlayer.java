package core;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.HashMap;

import playback.PlayerError;
import playback.PreviewListener;

/** One stream over android.media.MediaPlayer; a preview plays muted. */
public final class LivePlayer {
    private final Context ctx;
    private final boolean preview;
    private final MediaPlayer player = new MediaPlayer();
    private final ArrayList<PreviewListener> listeners = new ArrayList<>();
    private SurfaceHolder surface;
    private long position;
    private boolean prepared, wanted, rendered, released;

    public LivePlayer(Context ctx, SurfaceHolder surface, boolean preview) {
        this.ctx = ctx; this.preview = preview;
        if (surface != null) setSurface(surface);
        player.setOnPreparedListener(mp -> {
            if (released) return;
            prepared = true;
            if (position > 0) mp.seekTo((int) position);
            if (wanted) begin();
        });
        player.setOnInfoListener((mp, what, extra) -> { if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) rendered(); return false; });
        player.setOnErrorListener((mp, what, extra) -> {
            if (!released) for (PreviewListener l : new ArrayList<>(listeners)) l.onError(new PlayerError(what, extra, "Playback failed (" + what + ", " + extra + ")"));
            return true;
        });
    }

    public void addPreviewListener(PreviewListener listener) { listeners.add(listener); }

    public void setSurface(SurfaceHolder holder) { surface = holder; if (!released) player.setDisplay(holder); }

    /** Sets the source (a plain file path for recordings) and the position to start from. */
    public void play(long position, String url, String userAgent) throws Exception {
        this.position = position;
        if (url.startsWith("/")) player.setDataSource(url);
        else {
            HashMap<String, String> headers = new HashMap<>();
            if (userAgent != null) headers.put("User-Agent", userAgent);
            player.setDataSource(ctx, Uri.parse(url), headers);
        }
        if (preview) player.setVolume(0f, 0f);
    }

    public void prepare() throws Exception { player.prepareAsync(); }

    /** Starts now when prepared, else as soon as preparing ends. */
    public void start() { if (released) return; wanted = true; if (prepared) begin(); }

    private void begin() {
        player.start();
        // Without a surface or a video track no frame will render: playing is the sign.
        if (surface == null || player.getVideoWidth() == 0) rendered();
    }

    private void rendered() {
        if (rendered || released) return;
        rendered = true;
        for (PreviewListener l : new ArrayList<>(listeners)) l.onRendered();
    }

    /** The playing position in ms (the start position until prepared). */
    public long position() { return prepared && !released ? player.getCurrentPosition() : position; }

    /** The length in ms, 0 while unknown. */
    public long duration() { return prepared && !released ? Math.max(0, player.getDuration()) : 0; }

    public void release() { if (!released) { released = true; player.release(); } }
}
