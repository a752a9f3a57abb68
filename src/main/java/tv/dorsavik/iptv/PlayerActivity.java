/*
 * Runs a full-screen player through the activity lifecycle. onCreate rebuilds the item from the
 * intent's JSON and reads any saved resume position. onResume creates and starts a player on the
 * SurfaceView, and onPause saves, keeps the position and releases the player. While an item that
 * is saved plays, the saver runnable writes its position and duration every 5 seconds to the
 * ContinueHistory store under the item's key. The status text covers the video until the first
 * frame renders, and it shows errors.
 */
package tv.dorsavik.iptv;

import common.ThemedActivity;
import core.LivePlayer;
import core.MediaItem;
import core.XtreamApiClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

import playback.PlayerError;
import playback.PreviewListener;

/**
 * Plays an item full screen. Movies and episodes resume from, and every few seconds save, their
 * position in "watch_history"; one watched to 95 % is finished and leaves it. Live items and a
 * given url (a recording's file) are not saved.
 */
public class PlayerActivity extends ThemedActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 5 s until onPause removes it.
     */
    private final Runnable saver = new Runnable() { @Override public void run() { save(); handler.postDelayed(this, 5000); } };
    private MediaItem item;
    private String url;
    private boolean saving;
    private long resumeAt;
    private LivePlayer player;
    private SurfaceHolder surface;
    private TextView status;

    /** Plays the item full screen; url, when given, is played in place of the item's stream. */
    public static void open(Context ctx, MediaItem item, String url) {
        // The item travels as JSON text, so only what toJson writes survives the trip; a null url
        // means the item's own stream is played.
        Intent intent = new Intent(ctx, PlayerActivity.class).putExtra("item", item.toJson().toString()).putExtra("url", url);
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // A missing or unreadable item finishes the activity; onResume's null check covers this
        // case.
        try { item = MediaItem.from(new JSONObject(getIntent().getStringExtra("item"))); } catch (Exception broken) { finish(); return; }
        url = getIntent().getStringExtra("url");
        saving = url == null && ("vod".equals(item.type) || "series".equals(item.type));
        // No saved entry or unreadable JSON leaves resumeAt at 0, so playback starts from the
        // beginning.
        if (saving) try { resumeAt = new JSONObject(ContinueHistory.store(this).getString(ContinueHistory.key(item), "")).optLong("position"); } catch (Exception unsaved) { }
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        SurfaceView video = new SurfaceView(this); root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        status = new TextView(this); status.setTextColor(Color.WHITE); status.setTextSize(20); status.setGravity(Gravity.CENTER);
        status.setText(item.title + "\nLoading\u2026"); root.addView(status, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) { surface = holder; if (player != null) player.setSurface(holder); }
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            public void surfaceDestroyed(SurfaceHolder holder) { surface = null; if (player != null) player.setSurface(null); }
        });
    }

    @Override protected void onResume() {
        super.onResume();
        if (item == null) return;
        XtreamApiClient client = XtreamApiClient.from(this);
        String source = url != null ? url : client == null ? null : client.streamUrl(item.type, item.id, item.streamId);
        if (source == null) { status.setText(item.title + "\nNothing to play"); return; }
        // started is captured so callbacks from a player that a later onResume replaced are
        // ignored.
        LivePlayer started = player = new LivePlayer(this, surface, false);
        started.addPreviewListener(new PreviewListener() {
            @Override public void onRendered() { if (player == started) status.setVisibility(View.GONE); }
            @Override public void onError(PlayerError error) {
                if (player == started) { status.setVisibility(View.VISIBLE); status.setText(item.title + "\n" + error.message); }
            }
        });
        try {
            // Live items always start at 0; the client's user agent goes only with stream urls,
            // and client is non-null there because source would otherwise have been null.
            started.play("live".equals(item.type) ? 0 : resumeAt, source, url == null ? client.userAgent : null);
            started.prepare(); started.start();
            if (saving) handler.postDelayed(saver, 5000);
        } catch (Exception error) { status.setText(item.title + "\nPlayback failed: " + error.getMessage()); }
    }

    @Override protected void onPause() {
        handler.removeCallbacks(saver);
        // Saving before release lets the next onResume start where this one left off.
        if (player != null) { save(); resumeAt = player.position(); player.release(); player = null; }
        super.onPause();
    }

    /** Saves position and duration; at 95 % the item is finished and its entry removed. */
    private void save() {
        if (!saving || player == null) return;
        long position = player.position(), duration = player.duration();
        // Nothing is written until the duration is known and playback has moved.
        if (duration <= 0 || position <= 0) return;
        String key = ContinueHistory.key(item);
        // An integer test for 95 %: 5,700,000 of 6,000,000 ms gives 570,000,000 >= 570,000,000, so
        // the entry is removed.
        if (position * 100 >= duration * 95) { ContinueHistory.store(this).edit().remove(key).apply(); return; }
        JSONObject entry = item.toJson();
        // updated records the time of this save alongside the position and duration.
        try { entry.put("position", position).put("duration", duration).put("updated", System.currentTimeMillis()); } catch (Exception ignored) { }
        ContinueHistory.store(this).edit().putString(key, entry.toString()).apply();
    }
}
