/*
 * Builds the frame shared by the hosted screens: a vertical column with a bar of seven focusable
 * text entries on top and contentRoot below for the subclass's own views. Each subclass names its
 * bar entry through navIndex, which decides the yellow highlight, the entry that focusNavigation
 * selects and whether a click starts another activity. chain wires D-pad movement along the bar
 * and can be called again with a longer list, as ActivationGate does after adding a notice.
 * openItem plays live items at once and otherwise shows a CinemaDialog whose actions run by row
 * index. For a series, the dialog fills its episode rows from a background request.
 */
package core;

import common.FrameActivity;
import common.Dimens;
import tv.dorsavik.iptv.BrowseActivity;
import tv.dorsavik.iptv.CinemaDialog;
import tv.dorsavik.iptv.FavoritesScreen;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.MyListActivity;
import tv.dorsavik.iptv.PlayerActivity;
import tv.dorsavik.iptv.PosterProgress;
import tv.dorsavik.iptv.RecordingsActivity;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** The nav bar header above contentRoot; opens items. */
public abstract class ScreenHost extends FrameActivity {
    /**
     * Index by index these match the first four NAV entries, so go sends any index below this
     * length to HomeActivity with the section of the same position.
     */
    public static final String[] SECTIONS = {"home", "live", "vod", "series"};
    /**
     * Positions matter: go treats 4 as Search, 5 as Favorites and anything else past the sections
     * as Recordings, and navIndex overrides return these positions.
     */
    private static final String[] NAV = {"Home", "Live TV", "Movies", "Series", "Search", "Favorites", "Recordings"};
    /**
     * Its children are added in NAV order, so a child's index equals its nav index; markNavigation
     * and focusNavigation both rely on that.
     */
    public LinearLayout header;
    public FrameLayout contentRoot;
    /** Where Down from the nav bar goes, when set. */
    public View tabFocus;
    /** The FavoritesScreen that Search and Favorites host. */
    protected FavoritesScreen screen;

    /** The nav entry of this screen (index into the bar). */
    protected abstract int navIndex();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(18), dp(18), dp(8));
        for (int i = 0; i < NAV.length; i++) {
            // A final copy of the loop index, so each entry's listeners keep their own position.
            final int index = i;
            TextView entry = new TextView(this);
            entry.setText(NAV[i]);
            entry.setTextSize(14f);
            entry.setSingleLine(true);
            entry.setGravity(Gravity.CENTER);
            entry.setShadowLayer(dp(2), 0, dp(1), 0xB0000000);
            entry.setFocusable(true);
            entry.setClickable(true);
            // Focus changes restyle the entry, so the light pill replaces the current-screen
            // highlight while focused and the highlight returns on leaving.
            entry.setOnFocusChangeListener((v, focused) -> styleNav(entry, index, focused));
            entry.setOnClickListener(v -> go(index));
            styleNav(entry, i, false);
            // Width -2 is WRAP_CONTENT, so each entry is as wide as its text plus padding, at a
            // fixed 42 dp height.
            header.addView(entry, new LinearLayout.LayoutParams(-2, dp(42)));
        }
        contentRoot = new FrameLayout(this);
        column.addView(header, new LinearLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 makes contentRoot take all the height the header leaves.
        column.addView(contentRoot, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(column, new FrameLayout.LayoutParams(-1, -1));
        // Installs Left/Right/Down handling on the bar entries in their bar order.
        chain(navEntries());
    }

    /**
     * screen stays null on screens that host no FavoritesScreen, hence the checks here and in the
     * next two callbacks.
     */
    @Override protected void onResume() { super.onResume(); if (screen != null) screen.resume(); }
    @Override protected void onPause() { if (screen != null) screen.pause(); super.onPause(); }
    @Override protected void onDestroy() { if (screen != null) screen.destroy(); super.onDestroy(); }

    protected int dp(float value) {
        return Dimens.dp(this, value);
    }

    /** Styled like the home bar's buttons; the current screen's entry is yellow. */
    private void styleNav(TextView entry, int index, boolean focused) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(focused ? 0xFFD9DCE1 : 0x00000000);
        shape.setCornerRadius(dp(8));
        // Inset 4 dp on top, right and bottom but not left, so adjacent pills keep a gap between
        // them.
        entry.setBackground(new InsetDrawable(shape, 0, dp(4), dp(4), dp(4)));
        boolean current = index == navIndex();
        // Focus wins: a focused entry gets dark text on the light pill even when it is the current
        // screen; otherwise the current entry is yellow and the rest pale.
        entry.setTextColor(focused ? 0xFF102033 : current ? 0xFFFFD600 : 0xFFEDF4FA);
        entry.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        entry.setPadding(dp(14), 0, dp(14), 0);
    }

    /** Restyles the bar after the current screen changed. */
    protected void markNavigation() {
        for (int i = 0; i < header.getChildCount(); i++) {
            View entry = header.getChildAt(i);
            // hasFocus keeps the pill on whichever entry is focused while the highlight moves; the
            // cast holds for the entries onCreate adds.
            styleNav((TextView) entry, i, entry.hasFocus());
        }
    }

    /**
     * A fresh list, so callers can insert more views before handing it to chain without touching
     * the header.
     */
    protected ArrayList<View> navEntries() {
        ArrayList<View> entries = new ArrayList<>();
        for (int i = 0; i < header.getChildCount(); i++) entries.add(header.getChildAt(i));
        return entries;
    }

    /** Left/Right move along the bar in list order; Down goes to tabFocus when one is set. */
    public void chain(ArrayList<View> bar) {
        for (int i = 0; i < bar.size(); i++) {
            final int at = i;
            // setOnKeyListener replaces any listener from an earlier chain call, so chaining a
            // longer list rewires every entry with new neighbours.
            bar.get(i).setOnKeyListener((v, key, event) -> {
                // Only key-down is handled; up events return false and pass on.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                // Right gives at + 1, Left gives at - 1, any other key -1. From the first entry,
                // Left gives -1 and from the last, Right gives size; both fall out of range and
                // reach the Down check below.
                int to = key == KeyEvent.KEYCODE_DPAD_RIGHT ? at + 1 : key == KeyEvent.KEYCODE_DPAD_LEFT ? at - 1 : -1;
                if (to >= 0 && to < bar.size()) return bar.get(to).requestFocus();
                // Returns true only for Down when tabFocus exists and accepts focus; otherwise
                // false lets the system's focus search handle the key.
                return key == KeyEvent.KEYCODE_DPAD_DOWN && tabFocus != null && tabFocus.requestFocus();
            });
        }
    }

    public void focusNavigation() {
        int index = navIndex();
        // Guards an index outside the bar, so nothing is focused then.
        if (index >= 0 && index < header.getChildCount()) header.getChildAt(index).requestFocus();
    }

    /** Home sections live in HomeActivity; the other entries are their own activities. */
    protected void go(int index) {
        if (index < SECTIONS.length) {
            // Example: index 2 sends section "vod". CLEAR_TOP with SINGLE_TOP reuses a
            // HomeActivity already in the task and drops the activities above it instead of
            // stacking another.
            startActivity(new Intent(this, HomeActivity.class).putExtra("section", SECTIONS[index])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            // The current screen always closes after a home section is chosen.
            finish();
        } else if (index != navIndex()) {
            // 4 opens BrowseActivity, 5 MyListActivity, and any other index, here only 6,
            // RecordingsActivity.
            startActivity(new Intent(this, index == 4 ? BrowseActivity.class
                    : index == 5 ? MyListActivity.class : RecordingsActivity.class));
        }
    }

    /** Channels play at once; movies and series open a dialog of actions (and a series' episodes). */
    public void openItem(MediaItem item) {
        if ("live".equals(item.type)) {
            PlayerActivity.open(this, item, null);
            return;
        }
        // Only a series row with no streamId is a show needing episodes; an episode built below
        // carries its own id as streamId and gets a play action instead.
        boolean series = "series".equals(item.type) && TextUtils.isEmpty(item.streamId);
        CinemaDialog dialog = new CinemaDialog(this);
        // labels and actions are parallel lists: tapping row which runs actions.get(which), so
        // every add or remove on one must be matched on the other.
        ArrayAdapter<String> labels = new ArrayAdapter<>(dialog.getContext(), android.R.layout.select_dialog_item);
        ArrayList<Runnable> actions = new ArrayList<>();
        if (!series) {
            // A progress of 0 or more means a saved position, so the label reads Resume; the
            // action is the same either way.
            labels.add(PosterProgress.progress(this, item) >= 0 ? "Resume" : "Play");
            actions.add(() -> PlayerActivity.open(this, item, null));
        }
        // The favorite state is read once when the dialog opens, and the action sets its opposite.
        boolean favorite = VodCatalog.isFavorite(this, item);
        labels.add(favorite ? "Remove from Favorites" : "Add to Favorites");
        actions.add(() -> {
            VodCatalog.setFavorite(this, item, !favorite);
            if (navIndex() == 5) screen.resume(); // the open Favorites list loses or gains the row
        });
        LinearLayout title = new LinearLayout(this);
        title.setOrientation(LinearLayout.VERTICAL);
        title.setPadding(dp(24), dp(20), dp(24), dp(8));
        TextView name = new TextView(this);
        name.setText(item.title);
        name.setTextSize(21f);
        name.setTypeface(null, Typeface.BOLD);
        name.setTextColor(0xFFFFFFFF);
        title.addView(name);
        if (!TextUtils.isEmpty(item.subtitle)) {
            TextView subtitle = new TextView(this);
            subtitle.setText(item.subtitle);
            subtitle.setTextSize(14f);
            subtitle.setTextColor(0xFFAEBDCC);
            title.addView(subtitle);
        }
        // The adapter is attached before show, and later adds to it update the open dialog's list.
        dialog.setCustomTitle(title).setAdapter(labels, (d, which) -> actions.get(which).run())
                .setNegativeButton("Close", null).show();
        if (!series) return;
        // A placeholder row with a no-op action keeps both lists the same length until episodes
        // arrive.
        labels.add("Loading episodes\u2026");
        actions.add(() -> {});
        // The request is a blocking network call, so it runs on its own thread and only plain
        // lists are filled here.
        new Thread(() -> {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<MediaItem> episodes = new ArrayList<>();
            try {
                // Without an active account from returns null, and the resulting exception lands
                // in the catch below like a failed call.
                JSONObject seasons = XtreamApiClient.from(this).call("get_series_info", "series_id", item.id)
                        .optJSONObject("episodes");
                // episodes is an object with one array per key; keys are visited in the order the
                // JSON library yields them.
                for (Iterator<String> keys = seasons == null ? null : seasons.keys(); keys != null && keys.hasNext(); ) {
                    JSONArray list = seasons.optJSONArray(keys.next());
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject episode = list.getJSONObject(i);
                        String label = episode.optString("title");
                        // Example: season "1", episode_num "3" and title "Pilot" give "S1 E3
                        // Pilot".
                        names.add("S" + episode.optString("season") + " E" + episode.optString("episode_num") + "  " + label);
                        // Keeps the show's id and categoryId, uses the episode's id as streamId,
                        // and puts the show's title in the subtitle.
                        episodes.add(new MediaItem(item.id, episode.optString("id"), "series", label, item.title,
                                item.image, item.categoryId));
                    }
                }
            } catch (Exception error) {
                // Partial results are dropped, so a failure mid-way shows no episodes rather than
                // some.
                names.clear();
                episodes.clear();
            }
            runOnUiThread(() -> {
                // The last row is still the placeholder, since nothing else adds rows after the
                // dialog opens.
                labels.remove(labels.getItem(labels.getCount() - 1));
                actions.remove(actions.size() - 1);
                // names and episodes grow together, so either being empty means both are.
                if (names.isEmpty()) {
                    labels.add("No episodes available");
                    actions.add(() -> {});
                }
                for (int i = 0; i < episodes.size(); i++) {
                    MediaItem episode = episodes.get(i);
                    labels.add(names.get(i));
                    actions.add(() -> PlayerActivity.open(this, episode, null));
                }
            });
        }, "SeriesEpisodes").start();
    }
}
