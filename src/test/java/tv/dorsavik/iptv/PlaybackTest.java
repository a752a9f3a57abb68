/*
 * Robolectric tests of the favorites list, the guide panel, continue watching and search paging.
 * WithSurface replaces the SurfaceView shadow so its holder hands out a Surface, as a device's
 * does. until polls up to 300 rounds; each round advances the main looper 50 ms and sleeps 10 ms
 * of real time. views collects every matching view, and view takes the first match under a
 * screen's content root. watch plays an item for a span of looper time and then tears the player
 * down.
 */
package tv.dorsavik.iptv;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.*;
import android.widget.*;

import core.LiveEpgPanel;
import core.MediaItem;
import core.ScreenHost;
import core.VodCatalog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.WithSurface.class)
public class PlaybackTest {
    /** Robolectric's SurfaceView holder has no Surface at all; a device's always has one. */
    @Implements(SurfaceView.class)
    public static class WithSurface extends ShadowSurfaceView {
        /**
         * Returns a new Surface on every call.
         */
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return new Surface(); }
        };
        @Implementation @Override protected SurfaceHolder getHolder() { return holder; }
    }

    /**
     * A live channel in category 1, used as a favorite by two tests.
     */
    static final MediaItem NEWS = new MediaItem("101", "101", "live", "Northwire News", "News", "", "1");

    /**
     * Every source gets a 100-second duration, so watch(…, 97) reaches 97% of a title.
     */
    @Before public void media() { ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0)); }

    static MediaItem movie(String id) { return new MediaItem(id, id, "vod", "Movie " + id, "Action", "", "10"); }

    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10); }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first pre-order, counting the root. Unlike a first-match search, it keeps walking past
     * matches.
     */
    static <T extends View> ArrayList<T> views(View view, Class<T> type, ArrayList<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    /**
     * get(0) throws when the content root holds no view of the type.
     */
    static <T extends View> T view(ScreenHost host, Class<T> type) { return views(host.contentRoot, type, new ArrayList<>()).get(0); }

    @Test public void favoritesShowGuideAndPreviewAndRemoveAsks() throws Exception {
        Context ctx = Stand.signIn();
        VodCatalog.setFavorite(ctx, NEWS, true);
        Thread.sleep(5);
        VodCatalog.setFavorite(ctx, movie("1001"), true);
        MyListActivity screen = Robolectric.buildActivity(MyListActivity.class).setup().get();
        ListView list = view(screen, ListView.class);
        // with the provider's Favorites categories: 106, 107, 1010, 1011, 305
        until(() -> list.getAdapter().getCount() == 7);
        // The guide shows five rows in the scroll view's first child.
        until(() -> ((ViewGroup) view(screen, ScrollView.class).getChildAt(0)).getChildCount() == 5); // the guide
        SurfaceView video = view(screen, SurfaceView.class);
        // Waits until the video is visible and the first child of its parent is gone.
        until(() -> video.getVisibility() == View.VISIBLE && ((ViewGroup) video.getParent()).getChildAt(0).getVisibility() == View.GONE);

        // The button is found by content description. Its click only asks for confirmation, so
        // NEWS stays a favorite until the dialog is confirmed.
        for (TextView button : views(screen.contentRoot, TextView.class, new ArrayList<>()))
            if ("Remove selected favorite".equals(String.valueOf(button.getContentDescription()))) button.performClick();
        assertTrue(VodCatalog.isFavorite(ctx, NEWS));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(VodCatalog.isFavorite(ctx, NEWS));
        assertEquals(6, list.getAdapter().getCount());
        // Row 5 is the series; item 0 of its dialog is Remove.
        list.performItemClick(null, 5, 5); // the series: its dialog's Remove takes the row away too
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        until(() -> list.getAdapter().getCount() == 5);

        // each provider favorite is imported once: one the user removed stays removed
        MediaItem lantern = new MediaItem("106", "106", "live", "Lantern Movies", "Favorites", "", "3");
        // Removes one provider favorite; the import that follows must not bring it back.
        VodCatalog.setFavorite(ctx, lantern, false);
        AutoFavorite.importExisting(ctx);
        assertFalse(VodCatalog.isFavorite(ctx, lantern));
        // Seven favorites minus NEWS, the series and Lantern Movies leaves four stored.
        assertEquals(4, VodCatalog.favoritesStore(ctx).getAll().size());
    }

    @Test public void guideMovesAndOpensRecordingOptions() throws Exception {
        Stand.signIn();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout rows = new LinearLayout(activity);
        // The guide is built on a plain Activity with its own rows layout and scroll view.
        LiveEpgPanel guide = LiveEpgPanel.forFavorites(activity, rows, new ScrollView(activity));
        guide.selectFavorite(NEWS);
        until(() -> rows.getChildCount() == 5);
        TextView now = (TextView) rows.getChildAt(1);
        // Row 1 is the current programme: an "HH:MM" time, two spaces, then the title, in color
        // 0xffffd600.
        assertTrue(now.getText().toString().matches("\\d\\d:\\d\\d  .+") && now.getCurrentTextColor() == 0xffffd600);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        // The first UP moves to an earlier programme; a second UP at the top is not handled.
        assertTrue(guide.handleFavorite(KeyEvent.KEYCODE_DPAD_UP, up));
        assertFalse(guide.handleFavorite(KeyEvent.KEYCODE_DPAD_UP, up));
        // CENTER opens recording options, and for a programme that has already ended the dialog
        // says so.
        assertTrue(guide.handleFavorite(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("already ended"));
    }

    static void watch(MediaItem item, int seconds) {
        // PlayerActivity.open starts the player, and the intent it started is taken back to build
        // the activity.
        PlayerActivity.open(RuntimeEnvironment.getApplication(), item, null);
        var player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // The player is torn down fully before the next item so each watch is a separate session.
        player.pause().stop().destroy();
    }

    @Test public void continueWatchingNewestFirstAndResumes() throws Exception {
        Context ctx = Stand.signIn();
        watch(movie("1002"), 20);
        watch(movie("1003"), 10);
        watch(movie("1004"), 97); // finished: leaves the history
        // 20 of 100 seconds gives about 200, so progress is in thousandths. The title watched 97
        // of 100 seconds counts as finished and gives -1.
        assertEquals(200, PosterProgress.progress(ctx, movie("1002")), 5);
        assertEquals(-1, PosterProgress.progress(ctx, movie("1004")));
        MyListActivity screen = Robolectric.buildActivity(MyListActivity.class, new Intent(ctx, MyListActivity.class).putExtra("continue_watching", true)).setup().get();
        ListView list = view(screen, ListView.class);
        until(() -> list.getAdapter().getCount() == 2);
        // The newest entry comes first: 1003 was watched after 1002.
        assertEquals("1003", ((MediaItem) list.getAdapter().getItem(0)).id);

        // Row 1 is 1002, which the player must resume near 20 seconds, within 500 ms.
        list.performItemClick(null, 1, 1);
        MediaPlayer[] created = new MediaPlayer[1];
        // The listener is set before the player is built so the created MediaPlayer is captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        Robolectric.buildActivity(PlayerActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        shadowOf(getMainLooper()).idle();
        assertEquals(20_000, created[0].getCurrentPosition(), 500);
    }

    @Test public void searchAfterPauseInPagesOfSixty() throws Exception {
        Context ctx = Stand.signIn();
        BrowseActivity all = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        EditText input = view(all, EditText.class);
        ListView list = view(all, ListView.class);
        // The empty-state label is the list's sibling at index 1.
        TextView empty = (TextView) ((ViewGroup) list.getParent()).getChildAt(1);
        input.setText("harbour");
        // After 250 ms there are still no results because the search waits until typing pauses;
        // "harbour" then finds three.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(0, list.getAdapter().getCount()); // still typing
        until(() -> list.getAdapter().getCount() == 3);
        input.setText("");
        until(() -> list.getAdapter().getCount() == 0 && empty.getVisibility() == View.VISIBLE);
        // An empty query shows the label for zero results.
        assertEquals(SearchLabels.label(0), empty.getText().toString());

        Intent scoped = new Intent(ctx, BrowseActivity.class).putExtra("media_type", "vod").putExtra("query", "Archive");
        ListView archive = view(Robolectric.buildActivity(BrowseActivity.class, scoped).setup().get(), ListView.class);
        // Scoped to movies with the query "Archive". Selecting the last loaded row asks for the
        // next page of 60, giving 60, 120, then 130.
        for (int expected : new int[] {60, 120, 130}) {
            until(() -> archive.getAdapter().getCount() == expected);
            archive.setSelection(expected - 1);
        }
    }
}
