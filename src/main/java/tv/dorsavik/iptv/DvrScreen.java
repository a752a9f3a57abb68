/*
 * Rebuilds the whole Recordings screen from DvrStore.list after purging watched recordings. Each
 * recording gets a row with an info button and a Delete button, both tagged from its id so focus
 * can land on the same control after a rebuild. Clicking a Done row plays its file and marks it
 * watched, and clicking a Scheduled row opens DvrUi's options. Delete asks for confirmation first,
 * then removes the recording and rebuilds. A two-second poll compares DvrUi.states snapshots and
 * calls show again when a status changes, and it stops once this build's root leaves the window.
 */
package tv.dorsavik.iptv;

import common.Dimens;
import common.Layouts;
import core.MediaItem;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/** The Recordings screen: play a done one, edit a scheduled one, delete any. */
public final class DvrScreen {
    /**
     * Gives a rounded rectangle with a 1 dp outline; the radius is given in dp and converted for
     * the screen's density.
     */
    private static GradientDrawable shape(RecordingsActivity screen, int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(Dimens.dp(screen, radius));
        drawable.setStroke(Dimens.dp(screen, 1), stroke);
        return drawable;
    }

    /**
     * Both the fill and the outline colour switch with focus, so the selected control stands out
     * on a TV.
     */
    private static void style(RecordingsActivity screen, View view, boolean focused) {
        view.setBackground(shape(screen, focused ? 0xff1b3042 : 0xff0b1c2d, focused ? 0xffffd600 : 0xff173c52, 9));
    }

    /**
     * The tag is how show finds this same control again after a rebuild, and the style is redone
     * on every focus change.
     */
    private static View button(RecordingsActivity screen, View view, Object tag, View.OnClickListener click) {
        view.setTag(tag);
        view.setFocusable(true);
        view.setClickable(true);
        style(screen, view, false);
        view.setOnFocusChangeListener((v, focused) -> style(screen, v, focused));
        view.setOnClickListener(click);
        return view;
    }

    /** Runs the cleanup, then (re)builds the screen; it rebuilds itself while a status changes. */
    public static void show(RecordingsActivity screen) {
        // Cleanup runs before listing, so recordings that are already due for removal never get a
        // row.
        DvrStore.cleanup(screen);
        // The focused view's tag is read before setContentView replaces every view, so focus can
        // be restored afterwards.
        View focused = screen.getCurrentFocus();
        Object focusTag = focused == null ? null : focused.getTag();
        ArrayList<JSONObject> recordings = DvrStore.list(screen);

        FrameLayout content = new FrameLayout(screen);
        content.setPadding(Dimens.dp(screen, 24), Dimens.dp(screen, 16), Dimens.dp(screen, 24), Dimens.dp(screen, 16));
        LinearLayout root = new LinearLayout(screen);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Dimens.dp(screen, 24), Dimens.dp(screen, 8), Dimens.dp(screen, 24), Dimens.dp(screen, 12));
        root.setBackground(shape(screen, 0xff091423, 0xffffd600, 12));
        content.addView(root, new FrameLayout.LayoutParams(-1, -1));
        TextView heading = Layouts.text(screen, "Recordings", 23, Color.WHITE);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(heading, new LinearLayout.LayoutParams(-1, Dimens.dp(screen, 52)));

        ScrollView scroll = new ScrollView(screen);
        LinearLayout rows = new LinearLayout(screen);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // With no recordings, the only child of rows is a TextView, so the focus fallback below
        // finds no row.
        if (recordings.isEmpty()) {
            TextView empty = Layouts.text(screen, "No recordings yet", 16, 0xffaebdcc);
            empty.setGravity(Gravity.CENTER);
            rows.addView(empty, new LinearLayout.LayoutParams(-1, Dimens.dp(screen, 120)));
        }
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        for (JSONObject recording : recordings) {
            String id = recording.optString("id"), channelId = recording.optString("channelId");
            String channelName = recording.optString("channelName"), title = recording.optString("title");
            String status = recording.optString("status");
            LinearLayout row = new LinearLayout(screen);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, -2);
            rowLayout.bottomMargin = Dimens.dp(screen, 8);
            rows.addView(row, rowLayout);
            // The second line holds the channel, the start time and the status; a Failed recording
            // also shows its stored error.
            TextView main = Layouts.text(screen, title + "\n" + channelName + "  ·  " + format.format(new Date(recording.optLong("start")))
                    + "  ·  " + status + ("Failed".equals(status) ? ": " + recording.optString("error") : ""), 15, 0xfff4f7fa);
            main.setMaxLines(2);
            main.setEllipsize(TextUtils.TruncateAt.END);
            main.setPadding(Dimens.dp(screen, 12), Dimens.dp(screen, 8), Dimens.dp(screen, 12), Dimens.dp(screen, 8));
            // The info button's tag is the bare id and Delete's is id + "#delete", so the two stay
            // distinct when focus is restored.
            row.addView(button(screen, main, id, v -> {
                if ("Done".equals(status)) {
                    // A finished recording plays as a live item on its channel id, with the
                    // recorded file passed in. The watched time stored next is what cleanup later
                    // uses to remove it.
                    PlayerActivity.open(screen, new MediaItem(channelId, channelId, "live", title, channelName, "", ""), recording.optString("file"));
                    DvrStore.update(screen, id, "watched", System.currentTimeMillis());
                } else if ("Scheduled".equals(status)) {
                    // Starting and Recording rows do nothing when clicked.
                    DvrUi.options(screen, channelId, channelName, title, recording.optLong("start"), recording.optLong("end"));
                }
            }), new LinearLayout.LayoutParams(0, -2, 1));
            TextView delete = Layouts.text(screen, "Delete", 16, 0xffedf5fa);
            delete.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams deleteLayout = new LinearLayout.LayoutParams(Dimens.dp(screen, 120), Dimens.dp(screen, 42));
            deleteLayout.leftMargin = Dimens.dp(screen, 10);
            row.addView(button(screen, delete, id + "#delete", v -> new CinemaDialog(screen).setTitle("Delete recording?").setMessage(title)
                    .setNegativeButton("Keep", null).setPositiveButton("Delete", (dialog, which) -> {
                        DvrStore.delete(screen, id);
                        // Rebuilding drops the deleted row and takes a fresh status snapshot.
                        show(screen);
                    }).show()), deleteLayout);
        }
        screen.setContentView(content);
        // Focus returns to the control with the saved tag. If that control is gone, focus falls
        // back to the first row's info button, and with no rows nothing is focused.
        View again = focusTag == null ? null : root.findViewWithTag(focusTag);
        if (again == null && rows.getChildAt(0) instanceof LinearLayout) again = ((LinearLayout) rows.getChildAt(0)).getChildAt(0);
        if (again != null) again.requestFocus();

        // Statuses change while a recording runs: rebuild when they do, as long as this view shows.
        String snapshot = DvrUi.states(recordings);
        root.postDelayed(new Runnable() {
            @Override public void run() {
                // Once a later show call or leaving the screen detaches this root, the poll ends,
                // so an old build never triggers a rebuild.
                if (!root.isAttachedToWindow()) return;
                // While statuses match, the poll posts itself again after 2000 ms. On a change,
                // show rebuilds and starts a new poll with its own snapshot, so only one poll
                // stays alive.
                if (snapshot.equals(DvrUi.states(DvrStore.list(screen)))) root.postDelayed(this, 2000);
                else show(screen);
            }
        }, 2000);
    }
}
