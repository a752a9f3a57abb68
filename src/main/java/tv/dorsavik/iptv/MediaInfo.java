/*
 * Builds a one-line summary of a title's details inside an information layout, and styles poster
 * titles. update first removes any earlier summary, found by its MediaInfo.class tag. It then
 * reads year, genre, rating and running time from the JSON "info" object, joins the parts it finds
 * with dots, and inserts the line just before the hint view.
 */
package tv.dorsavik.iptv;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** The browser's detail line (year · genre · rating · length) and the titles under posters. */
public final class MediaInfo {
    private static final Pattern YEAR = Pattern.compile("(19|20)[0-9]{2}");

    public static void posterTitle(LinearLayout card, TextView name) {
        name.setGravity(Gravity.CENTER_VERTICAL);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setShadowLayer(2f, 0f, 1f, 0xb0000000);
    }

    public static void reset(LinearLayout information) {
        // Walks backwards so removing a child does not shift the indices still to visit; only
        // views tagged by update are removed.
        for (int i = information.getChildCount() - 1; i >= 0; i--)
            if (MediaInfo.class.equals(information.getChildAt(i).getTag())) information.removeViewAt(i);
    }

    /** Replaces the detail line, placed above the hint. */
    public static void update(LinearLayout information, TextView hint, JSONObject details) {
        reset(information);
        JSONObject info = details == null ? null : details.optJSONObject("info");
        if (info == null) return;
        ArrayList<String> parts = new ArrayList<>();
        // Both spellings of the date key are read; the first 19xx or 20xx run wins, so
        // "2014-05-02" gives 2014.
        Matcher year = YEAR.matcher(text(info, "releasedate") + " " + text(info, "releaseDate"));
        if (year.find()) parts.add(year.group());
        if (!text(info, "genre").isEmpty()) parts.add(text(info, "genre"));
        // A rating with no digit from 1 to 9, such as "0" or "0.0", is left out.
        if (text(info, "rating").matches(".*[1-9].*")) parts.add("★ " + text(info, "rating"));
        int minutes = info.optInt("duration_secs") / 60;
        Matcher clock = Pattern.compile("(\\d+):(\\d+):\\d+").matcher(text(info, "duration"));
        // Running time falls back from duration_secs to an "h:mm:ss" string and then to
        // episode_run_time; "01:42:10" gives 102 minutes, shown as "1 h 42 min".
        if (minutes == 0 && clock.matches()) minutes = Integer.parseInt(clock.group(1)) * 60 + Integer.parseInt(clock.group(2));
        if (minutes == 0) minutes = info.optInt("episode_run_time");
        if (minutes > 0) parts.add(minutes >= 60 ? minutes / 60 + " h " + minutes % 60 + " min" : minutes + " min");
        if (parts.isEmpty()) return;
        TextView line = new TextView(information.getContext());
        line.setTag(MediaInfo.class);
        line.setText(String.join("  ·  ", parts));
        line.setTextSize(14);
        line.setTextColor(0xffb3c4d7);
        line.setSingleLine(true);
        int at = information.indexOfChild(hint);
        // Without the hint among the children, the line goes at the end.
        information.addView(line, at < 0 ? information.getChildCount() : at);
    }

    private static String text(JSONObject info, String key) {
        String value = info.optString(key, "").trim();
        // A literal "null" string counts as empty, like a missing key.
        return "null".equalsIgnoreCase(value) ? "" : value;
    }
}
