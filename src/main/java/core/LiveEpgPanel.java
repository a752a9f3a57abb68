/*
 * Shows a short programme guide for one channel inside a ScrollView. selectFavorite fetches
 * get_short_epg on a new thread. The result is applied on the UI thread only if generation is
 * unchanged, so switching channels quickly drops older answers. After a successful load, selected
 * indexes both programmes and the container's rows, which line up one to one. focusFavorite and
 * handleFavorite move and paint the highlight, and OK passes the selected programme to
 * DvrUi.options.
 */
package core;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.dorsavik.iptv.DvrUi;

/** A channel's programme guide (get_short_epg): rows "HH:mm  Title", the one on air marked. */
public final class LiveEpgPanel {
    private final Activity activity;
    private final LinearLayout container;
    private final ScrollView scroll;
    private final ArrayList<Object[]> programmes = new ArrayList<>(); // {title, startMs, endMs}
    private MediaItem channel;
    /**
     * generation counts channel selections; selected is the row index to highlight and record.
     */
    private int selected, generation;
    private boolean focused;

    private LiveEpgPanel(Activity activity, LinearLayout container, ScrollView scroll) { this.activity = activity; this.container = container; this.scroll = scroll; }

    public static LiveEpgPanel forFavorites(Activity activity, LinearLayout container, ScrollView scroll) { return new LiveEpgPanel(activity, container, scroll); }

    /** Loads the channel's programmes off the main thread; null clears the guide. */
    public void selectFavorite(MediaItem channel) {
        this.channel = channel;
        // expected is captured so the delayed callback can tell whether a newer selection has
        // replaced this one.
        final int expected = ++generation;
        // Clearing programmes first makes handleFavorite ignore keys until this channel's load
        // lands.
        programmes.clear(); selected = 0; container.removeAllViews();
        if (channel == null) return;
        // This placeholder is not in programmes, so paint leaves it alone.
        row("Loading programme guide\u2026", false);
        new Thread(() -> {
            ArrayList<Object[]> loaded = new ArrayList<>();
            String message = null;
            try {
                // Any exception thrown while fetching or parsing ends as "Programme guide
                // unavailable" below.
                JSONArray list = XtreamApiClient.from(activity).call("get_short_epg", "stream_id", channel.id).optJSONArray("epg_listings");
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject p = list.getJSONObject(i);
                    // The timestamps are seconds, turned into milliseconds: 3600 becomes
                    // 3,600,000.
                    loaded.add(new Object[] {decode(p.optString("title")), p.optLong("start_timestamp") * 1000, p.optLong("stop_timestamp") * 1000});
                }
                if (loaded.isEmpty()) message = "No programme information";
            } catch (Exception error) { message = "Programme guide unavailable"; }
            String failure = message;
            activity.runOnUiThread(() -> {
                // A stale answer for a channel no longer selected is discarded.
                if (expected != generation) return;
                container.removeAllViews();
                if (failure != null) { row(failure, false); return; }
                programmes.addAll(loaded);
                long now = System.currentTimeMillis();
                SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.getDefault());
                for (int i = 0; i < loaded.size(); i++) {
                    Object[] p = loaded.get(i);
                    // A programme is on air when start ≤ now < end. If several match, the last one
                    // wins; if none does, selected stays 0.
                    boolean current = (long) p[1] <= now && now < (long) p[2];
                    if (current) selected = i;
                    row(clock.format(new Date((long) p[1])) + "  " + p[0], current);
                }
                paint();
            });
        }, "LiveEpgPanel").start();
    }

    private static String decode(String value) {
        // Text that is not valid Base64 makes decode throw IllegalArgumentException, and the raw
        // value is shown instead.
        try { return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8); } catch (IllegalArgumentException plain) { return value; }
    }

    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private void row(String text, boolean current) {
        TextView view = new TextView(activity); view.setText(text); view.setTextSize(14); view.setSingleLine(true);
        view.setTextColor(current ? 0xffffd600 : 0xffe5edf4); if (current) view.setTypeface(null, Typeface.BOLD);
        view.setPadding(dp(12), dp(6), dp(12), dp(6)); container.addView(view);
    }

    /** Highlights the selected programme while the guide has focus. */
    public void focusFavorite(boolean focused) { this.focused = focused; paint(); }

    private void paint() {
        // With only a placeholder or message row there is nothing to highlight or scroll to.
        if (programmes.isEmpty()) return;
        for (int i = 0; i < container.getChildCount(); i++) {
            GradientDrawable mark = null;
            // Rows other than the selected one get a null background, which clears an earlier
            // highlight. The stroke is at least 1 px.
            if (focused && i == selected) { mark = new GradientDrawable(); mark.setColor(0xff1a2b40); mark.setCornerRadius(dp(6)); mark.setStroke(Math.max(1, dp(1)), 0xffffd600); }
            container.getChildAt(i).setBackground(mark);
        }
        int top = container.getChildAt(selected).getTop();
        // The scroll is posted so it runs after the pending layout pass.
        scroll.post(() -> scroll.smoothScrollTo(0, top));
    }

    /** Up/Down move inside the list (false at its ends); OK opens the recording options. */
    public boolean handleFavorite(int key, KeyEvent event) {
        // Only key-down counts. With no programmes each key returns false and passes on to the
        // caller.
        if (event.getAction() != KeyEvent.ACTION_DOWN || programmes.isEmpty()) return false;
        if (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN) {
            int next = selected + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
            // Stepping past either end returns false, so the caller can move focus out of the
            // guide.
            if (next < 0 || next >= programmes.size()) return false;
            selected = next; paint(); return true;
        }
        // DPAD center, Enter and numpad Enter all count as OK.
        if (key != KeyEvent.KEYCODE_DPAD_CENTER && key != KeyEvent.KEYCODE_ENTER && key != KeyEvent.KEYCODE_NUMPAD_ENTER) return false;
        Object[] p = programmes.get(selected);
        // channel is set here because programmes fill only after a load for a non-null channel.
        DvrUi.options(activity, channel.id, channel.title, (String) p[0], (long) p[1], (long) p[2]);
        return true;
    }
}
