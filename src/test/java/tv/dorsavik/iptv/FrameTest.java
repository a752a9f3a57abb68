/*
 * Robolectric tests of the app frame. They cover the launcher activity and its navigation bar, the
 * home panel's counts and import progress, and the dialogs opened for a movie and a series.
 * Assertions compare rendered text: texts flattens every TextView under a view into one string,
 * and items reads the rows of a list dialog through its shadow's adapter. home builds HomeActivity
 * with no extras.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import catalog.LibrarySync;
import core.MediaItem;
import core.VodCatalog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameTest {
    /**
     * Depth-first. Each TextView adds its text followed by "|", so a bar with Home and Live TV
     * gives "Home|Live TV|". The children of a TextView are never visited.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    private static List<String> items(AlertDialog dialog) {
        Adapter adapter = shadowOf(dialog).getAdapter();
        ArrayList<String> out = new ArrayList<>();
        // String.valueOf gives the adapter item's text, or "null" for a null item.
        for (int i = 0; i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
        return out;
    }

    private static HomeActivity home() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test public void launcherOpensHomeWithTheNavBarAndAsksForAPlaylist() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Resolves the launcher intent from the package, so the test starts whichever activity
        // launches the app. The cast below fails unless that activity is HomeActivity.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity started = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        HomeActivity home = (HomeActivity) started;
        assertEquals("Home|Live TV|Movies|Series|Search|Favorites|Recordings|", texts(home.header));
        // Without a sign-in, the content area offers to add a playlist.
        assertTrue(texts(home.contentRoot).contains("Add a playlist"));
    }

    @Test public void homeShowsTheCountsAndFollowsARunningImport() throws Exception {
        Context ctx = Stand.signIn();
        HomeActivity home = home();
        String panel = texts(home.contentRoot);
        // The panel text is passed as the failure message so a mismatch shows what was rendered.
        assertTrue(panel, panel.contains("demo @ http://127.0.0.1") && panel.contains("142 movies")
                && panel.contains("8 channels") && panel.contains("5 series"));

        // Starting an import switches the panel to "Connecting" straight away and shows the tagged
        // manage-playlists button.
        LibrarySync.refresh(ctx, true);
        panel = texts(home.contentRoot);
        assertTrue(panel, panel.contains("Connecting"));
        assertNotNull(home.contentRoot.findViewWithTag("nova-manage-playlists"));
        // Waits for the import, then idles so the progress it posted reaches the panel.
        Stand.awaitImport();
        ShadowLooper.idleMainLooper();
        assertTrue(texts(home.contentRoot).contains("142 movies"));

        for (int click = 0; click < 3; click++) { // every Stop loading stops, even while the import writes its phase
            LibrarySync.refresh(ctx, true);
            while ("Connecting".equals(LibrarySync.progress(ctx).getString("phase", ""))) Thread.yield();
            home.contentRoot.findViewWithTag("nova-manage-playlists").performClick();
            Stand.awaitImport();
            ShadowLooper.idleMainLooper();
            // Each of the three rounds must end in state "stopped" with the library shown as not
            // loaded.
            assertEquals("stopped", LibrarySync.progress(ctx).getString("state", ""));
            assertTrue(texts(home.contentRoot).contains("The library is not loaded."));
        }
    }

    @Test public void movieDialogTogglesTheFavoriteAndSeriesListsEpisodes() throws Exception {
        Context ctx = Stand.signIn();
        HomeActivity home = home();
        MediaItem movie = new MediaItem("1001", "1001", "vod", "Iron Harbour", "Action", "", "10");
        home.openItem(movie);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(List.of("Play", "Add to Favorites"), items(dialog));
        // Item 1 of the movie dialog toggles the favorite; the reopened dialog then offers
        // removal.
        shadowOf(dialog).clickOnItem(1);
        assertTrue(VodCatalog.isFavorite(ctx, movie));
        home.openItem(movie);
        assertEquals("Remove from Favorites", items(ShadowAlertDialog.getLatestAlertDialog()).get(1));

        home.openItem(new MediaItem("301", "", "series", "Harbour Division", "Crime", "", "20"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Polls up to 100 times at 50 ms intervals while the episode placeholder row is still
        // listed.
        for (int i = 0; i < 100 && items(dialog).contains("Loading episodes\u2026"); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        List<String> rows = items(dialog);
        // In the series dialog the favorite toggle comes first, with episode rows after it.
        assertEquals("Add to Favorites", rows.get(0));
        assertTrue(rows.toString(), rows.contains("S1 E1  Low Tide"));
    }
}
