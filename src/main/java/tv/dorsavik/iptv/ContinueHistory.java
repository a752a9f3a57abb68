/*
 * Reads the per-profile "watch_history" preferences, where each stored value is one JSON entry,
 * and parses them newest first by "updated". list then keeps only movies and series with a saved
 * position above zero and turns them into MediaItems.
 */
package tv.dorsavik.iptv;

import core.MediaItem;
import core.Prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

/** Titles and episodes stopped part way, kept by PlayerActivity in the profile's "watch_history". */
public final class ContinueHistory {
    static SharedPreferences store(Context ctx) {
        return Prefs.forProfile(ctx, "watch_history", Prefs.profileKey(ctx));
    }

    /**
     * Joins type, id and streamId with colons; for example type "vod", id "12" and streamId "12"
     * give "vod:12:12".
     */
    static String key(MediaItem item) {
        return item.type + ":" + item.id + ":" + item.streamId;
    }

    /** Every saved entry, newest first. */
    static ArrayList<JSONObject> entries(Context ctx) {
        ArrayList<JSONObject> found = new ArrayList<>();
        for (Object value : store(ctx).getAll().values()) {
            // A value that is not valid JSON is skipped silently, so one broken entry does not
            // hide the others.
            try { found.add(new JSONObject(String.valueOf(value))); } catch (Exception ignored) {}
        }
        // Sorts descending on "updated"; an entry without that field reads as 0 and sorts last.
        found.sort((a, b) -> Long.compare(b.optLong("updated"), a.optLong("updated")));
        return found;
    }

    /** Unfinished movies and episodes, newest first. */
    public static ArrayList<MediaItem> list(Context ctx) {
        ArrayList<MediaItem> items = new ArrayList<>();
        for (JSONObject entry : entries(ctx)) {
            String type = entry.optString("type");
            // A position of 0 means the title was never started, and live or other types are left
            // out.
            if (entry.optLong("position") > 0 && ("vod".equals(type) || "series".equals(type))) items.add(MediaItem.from(entry));
        }
        return items;
    }
}
