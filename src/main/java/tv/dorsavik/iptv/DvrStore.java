package tv.dorsavik.iptv;

import core.Prefs;
import core.XtreamApiClient;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The recordings of the active playlist: a JSON array in its "recordings" prefs, each {id, channelId,
 * channelName, title, start, end, before, after (minutes), daily, after24, status, file, error?,
 * watched?}. Status goes Scheduled, Starting, Recording, then Done or Failed.
 */
public final class DvrStore {
    private static final long MINUTE = 60000L, DAY = 86400000L;

    private static SharedPreferences prefs(Context ctx) {
        return Prefs.forProfile(ctx, "recordings", Prefs.profileKey(ctx));
    }

    private static JSONArray load(Context ctx) {
        try {
            return new JSONArray(prefs(ctx).getString("list", "[]"));
        } catch (Exception broken) {
            return new JSONArray();
        }
    }

    private static void store(Context ctx, JSONArray all) {
        prefs(ctx).edit().putString("list", all.toString()).apply();
    }

    /** Exact alarms allowed (API 31+ asks the user for them in Settings and returns false). */
    public static boolean askExact(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !activity.getSystemService(AlarmManager.class).canScheduleExactAlarms()) {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + activity.getPackageName())));
            return false;
        }
        return true;
    }

    /** All recordings, the newest start first. */
    public static synchronized ArrayList<JSONObject> list(Context ctx) {
        JSONArray all = load(ctx);
        ArrayList<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) out.add(all.optJSONObject(i));
        out.sort((a, b) -> Long.compare(b.optLong("start"), a.optLong("start")));
        return out;
    }

    static synchronized JSONObject get(Context ctx, String id) {
        for (JSONObject recording : list(ctx)) if (recording.optString("id").equals(id)) return recording;
        return null;
    }

    /** Puts key, value pairs into the recording with this id, if it still exists. */
    static synchronized void update(Context ctx, String id, Object... pairs) {
        JSONArray all = load(ctx);
        for (int i = 0; i < all.length(); i++) {
            JSONObject recording = all.optJSONObject(i);
            if (!id.equals(recording.optString("id"))) continue;
            try {
                for (int k = 0; k < pairs.length; k += 2) recording.put((String) pairs[k], pairs[k + 1]);
            } catch (Exception ignored) {}
            store(ctx, all);
            return;
        }
    }

    /** Creates (id null or gone) or updates a recording; a Scheduled one gets its alarm at start − before. */
    public static synchronized String saveOptions(Context ctx, String id, String channelId, String channelName, String title,
            long start, long end, int before, int after, boolean daily, boolean after24) throws Exception {
        if (end <= start) throw new Exception("This programme has no valid time");
        if (before < 0 || before > 120 || after < 0 || after > 120) throw new Exception("Start early and end late go from 0 to 120 minutes");
        if (XtreamApiClient.from(ctx) == null) throw new Exception("Sign in to a playlist first");
        JSONArray all = load(ctx);
        JSONObject recording = null;
        for (int i = 0; i < all.length(); i++) if (all.optJSONObject(i).optString("id").equals(id)) recording = all.optJSONObject(i);
        if (recording == null) {
            recording = new JSONObject().put("id", UUID.randomUUID().toString()).put("status", "Scheduled").put("file", "");
            all.put(recording);
        }
        recording.put("channelId", channelId).put("channelName", channelName).put("title", title).put("start", start)
                .put("end", end).put("before", before).put("after", after).put("daily", daily).put("after24", after24);
        id = recording.getString("id");
        // One that already started keeps going; its loop reads the new end late.
        if ("Scheduled".equals(recording.optString("status")))
            ctx.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, start - before * MINUTE, alarm(ctx, id));
        store(ctx, all);
        return id;
    }

    private static PendingIntent alarm(Context ctx, String id) {
        return PendingIntent.getBroadcast(ctx, id.hashCode(), new Intent(ctx, Alarm.class).putExtra("id", id),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Deletes the entry and its file and cancels its alarm. */
    static synchronized void delete(Context ctx, String id) {
        JSONArray all = load(ctx), kept = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject recording = all.optJSONObject(i);
            if (!id.equals(recording.optString("id"))) kept.put(recording);
            else if (!recording.optString("file").isEmpty()) new File(recording.optString("file")).delete();
        }
        ctx.getSystemService(AlarmManager.class).cancel(alarm(ctx, id));
        store(ctx, kept);
    }

    /** Watched ones go: at once, or once 24 hours passed since watching when after24. */
    static void cleanup(Context ctx) {
        long now = System.currentTimeMillis();
        for (JSONObject recording : list(ctx)) {
            long watched = recording.optLong("watched");
            if (watched > 0 && (!recording.optBoolean("after24") || now - watched >= DAY)) delete(ctx, recording.optString("id"));
        }
    }

    /**
     * Records the channel's live stream to recordings/ID.ts until end + after; blocks, so the alarm
     * runs it on a thread. A daily one is first scheduled again for the next day.
     */
    static void record(Context ctx, String id) {
        JSONObject recording = get(ctx, id);
        // Only a Scheduled one starts, so a repeated alarm cannot record twice.
        if (recording == null || !"Scheduled".equals(recording.optString("status"))) return;
        update(ctx, id, "status", "Starting");
        if (recording.optBoolean("daily")) {
            try {
                saveOptions(ctx, null, recording.optString("channelId"), recording.optString("channelName"), recording.optString("title"),
                        recording.optLong("start") + DAY, recording.optLong("end") + DAY, recording.optInt("before"),
                        recording.optInt("after"), true, recording.optBoolean("after24"));
            } catch (Exception noAccountOrAlarm) {}
        }
        File dir = ctx.getExternalFilesDir("recordings");
        if (dir == null) dir = new File(ctx.getFilesDir(), "recordings");
        dir.mkdirs();
        File file = new File(dir, id + ".ts");
        long bytes = 0;
        String error = null;
        HttpURLConnection connection = null;
        try {
            XtreamApiClient client = XtreamApiClient.from(ctx);
            if (client == null) throw new Exception("Sign in to a playlist first");
            String channel = recording.optString("channelId");
            connection = (HttpURLConnection) new URL(client.streamUrl("live", channel, channel)).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("User-Agent", client.userAgent);
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(file)) {
                update(ctx, id, "status", "Recording", "file", file.getPath());
                byte[] buffer = new byte[65536];
                long stop = 0, check = 0;
                for (int read; ; ) {
                    long now = System.currentTimeMillis();
                    // Read again each second: a changed end late counts, a deleted one stops.
                    if (now >= check) {
                        JSONObject current = get(ctx, id);
                        if (current == null) { file.delete(); return; }
                        stop = current.optLong("end") + current.optInt("after") * MINUTE;
                        check = now + 1000;
                    }
                    if (now >= stop || (read = input.read(buffer)) == -1) break;
                    output.write(buffer, 0, read);
                    bytes += read;
                }
            }
        } catch (Exception failure) {
            error = failure.getMessage() != null ? failure.getMessage() : failure.toString();
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (error == null && bytes == 0) error = "No data came from the channel";
        if (bytes == 0) file.delete();
        update(ctx, id, "status", error == null ? "Done" : "Failed", "error", error == null ? "" : error);
    }

    /** The exact alarm that starts a recording. */
    public static final class Alarm extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            Context app = context.getApplicationContext();
            String id = intent.getStringExtra("id");
            // A recording outlasts a receiver, so it runs on its own thread.
            if (id != null) new Thread(() -> record(app, id), "recording").start();
        }
    }
}
