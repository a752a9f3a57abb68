package tv.dorsavik.iptv;

import core.MediaItem;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;

/** How far an item was watched, and the thin line that shows it on a poster. */
public final class PosterProgress {
    /** -1 when unwatched, else tenths of a percent; a series shows its most recent episode's. */
    public static int progress(Context ctx, MediaItem item) {
        JSONObject entry = null;
        if ("series".equals(item.type) && item.streamId.isEmpty()) {
            for (JSONObject e : ContinueHistory.entries(ctx))
                if ("series".equals(e.optString("type")) && item.id.equals(e.optString("id"))) { entry = e; break; }
        } else {
            try { entry = new JSONObject(ContinueHistory.store(ctx).getString(ContinueHistory.key(item), "")); } catch (Exception none) {}
        }
        if (entry == null) return -1;
        long duration = entry.optLong("duration");
        return duration <= 0 ? 0 : (int) Math.min(1000, entry.optLong("position") * 1000 / duration);
    }

    /** A yellow fill over a dark track, progress/1000 of the width; callers give it LayoutParams. */
    public static View line(Context ctx, int progress) {
        LinearLayout track = new LinearLayout(ctx);
        track.setBackgroundColor(0xcc0b1c2d);
        track.setWeightSum(1000);
        View fill = new View(ctx);
        fill.setBackgroundColor(0xffffd600);
        track.addView(fill, new LinearLayout.LayoutParams(0, -1, Math.max(0, Math.min(1000, progress))));
        return track;
    }
}
