/*
 * Robolectric tests of the home screen's browse section: the category menu and title grid, paging,
 * search, the year filter, the parental PIN lock and the Favorites row. Each test signs in through
 * Stand and changes stored state before opening HomeActivity, because the screen reads that state
 * as it loads. This state includes hidden categories, preferences, favorites and database rows.
 * Loading runs off the main thread, so checks go through await. await alternates real sleeps with
 * main-looper idling until a condition holds or 30 seconds pass. find walks the view tree to reach
 * widgets that are not exposed as fields.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import catalog.Category;
import catalog.LibrarySync;
import core.MediaItem;
import core.VodCatalog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Builds HomeActivity through create, start and resume. The "section" extra, for example
     * "vod", chooses which section opens first.
     */
    private static HomeActivity open(Context ctx, String section) {
        return Robolectric.buildActivity(HomeActivity.class, new Intent(ctx, HomeActivity.class)
                .putExtra("section", section)).setup().get();
    }

    /**
     * Polls in 20 ms steps. The real sleep lets background loaders make progress, and idleFor then
     * runs the main-looper tasks they posted, plus any delayed ones due in that window. The last
     * assert fails the test if the 30-second deadline passes before the condition holds.
     */
    private static void await(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Depth-first search that returns the first view of the type, counting the root itself. It
     * returns null when nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The cast assumes the grid's adapter holds MediaItem objects.
     */
    private static String title(GridView grid, int position) { return ((MediaItem) grid.getItemAtPosition(position)).title; }

    @Test public void browsesACategoryWithPagingAndSearch() throws Exception {
        Context ctx = Stand.signIn();
        // Hides category id 13 before the screen opens, so the menu must leave it out, as the loop
        // below checks.
        VodCatalog.hiddenStore(ctx).edit().putStringSet("vod", Set.of("13")).commit();
        // With the "Archive Reel 001…" rows removed, the Archive category first starts at "Archive
        // Reel 002". The Reload below brings the removed rows back.
        LibrarySync.open(ctx).delete("items", "title LIKE ?", new String[] {"Archive Reel 001%"}); // not imported yet
        HomeActivity home = open(ctx, "vod");
        ListView menu = find(home.contentRoot, ListView.class);
        GridView grid = home.browseGrid;
        // Six menu rows are All, Favorites and four visible categories; 60 is the grid's first
        // page.
        await(() -> menu.getCount() == 6 && grid.getCount() == 60);
        assertNull(menu.getItemAtPosition(0)); // All, then Favorites
        // Positions 2 to 5 hold provider categories, and none of them may be the hidden id 13.
        for (int i = 2; i < 6; i++) assertNotEquals("13", ((Category) menu.getItemAtPosition(i)).id);

        menu.requestFocus();
        // Selecting a row while the menu has focus loads that category into the grid; row 5 here
        // is Archive.
        menu.setSelection(5);
        await(() -> grid.getCount() == 60 && title(grid, 0).startsWith("Archive Reel 002"));
        Stand.text(home.contentRoot, "\u21bb").performClick(); // Reload: once the import ends, both read the new catalog
        await(() -> grid.getCount() == 60 && title(grid, 0).startsWith("Archive Reel 001"));
        Category archive = (Category) menu.getItemAtPosition(5);
        // After the reload Archive reports 130 titles, so paging by 60 gives 60, then 120, then
        // 130.
        assertEquals("Archive 130", archive.name + " " + archive.count);
        // Selecting the last loaded position, 59, requests the next page. Selecting 119 then loads
        // the remaining 10.
        grid.setSelection(59);
        await(() -> grid.getCount() == 120);
        grid.setSelection(119);
        await(() -> grid.getCount() == 130);

        find(home.contentRoot, EditText.class).setText("Reel 12");
        // After 200 ms of looper time the grid still holds all 130, so the search has not run yet.
        // Once it runs, only the ten titles starting "Archive Reel 12" remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(130, grid.getCount());
        await(() -> grid.getCount() == 10);
        for (int i = 0; i < 10; i++) assertTrue(title(grid, i).startsWith("Archive Reel 12"));

        // Switching sections detaches each old browser with its window focus listener.
        java.util.List<?> focusListeners = ReflectionHelpers.getField(
                home.getWindow().getDecorView().getViewTreeObserver(), "mOnWindowFocusListeners");
        // Reads the private listener list of the decor view's ViewTreeObserver through reflection,
        // counting listeners before switching sections.
        int listening = focusListeners.size();
        for (String section : new String[] {"home", "series", "vod"}) home.navigate(section);
        // An equal count means the browser built by the final "vod" switch leaves no extra
        // listener behind.
        assertEquals(listening, focusListeners.size());
    }


    /**
     * Every source gets a 600-second duration so the preview can prepare.
     */
    @Test public void selectedTitleShowsItsDetailsThenItsPreview() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        HomeActivity home = open(Stand.signIn(), "vod");
        // The search field's parent is the controls row whose visibility is checked below.
        View controls = (View) find(home.contentRoot, EditText.class).getParent();
        await(() -> Stand.text(home.contentRoot, "A dock worker takes on the gang running the port.") != null);
        // The detail line joins year, genre, star rating and runtime with middle dots.
        assertNotNull(Stand.text(home.contentRoot, "1985  \u00b7  Action  \u00b7  \u2605 6.8  \u00b7  1 h 42 min"));
        assertEquals(View.VISIBLE, controls.getVisibility());
        // The controls start visible and hide on their own after a wait.
        await(() -> controls.getVisibility() == View.INVISIBLE);
        find(home.contentRoot, EditText.class).setText("zzq"); // no match: the detail line goes with the title
        await(() -> Stand.text(home.contentRoot, "No titles found").getVisibility() == View.VISIBLE);
        assertNull(Stand.text(home.contentRoot, "1985  \u00b7  Action  \u00b7  \u2605 6.8  \u00b7  1 h 42 min"));
    }

    @Test public void yearFilterKeepsOnlyThatYear() throws Exception {
        Context ctx = Stand.signIn();
        // The year filter stored for the vod section is picked up when the screen opens.
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putInt("media_year_vod", 2012).commit();
        GridView grid = open(ctx, "vod").browseGrid;
        // Only two titles carry the year 2012.
        await(() -> grid.getCount() == 2);
        assertEquals("Glass Meridian (2012)", title(grid, 0));
        // ReleaseYear.find takes section, category id ("" for all), query, year, a favorites-only
        // flag and a supplier. Here the query "redline" leaves one of the two 2012 titles.
        assertEquals(1, ReleaseYear.find(ctx, "vod", "", "redline", 2012, false, () -> false).items.size());
        // Category "11" has no 2012 titles.
        assertEquals(0, ReleaseYear.find(ctx, "vod", "11", "", 2012, false, () -> false).items.size());
        // A supplier that returns true yields no items at all.
        assertEquals(0, ReleaseYear.find(ctx, "vod", "", "", 2012, false, () -> true).items.size());
        VodCatalog.setFavorite(ctx, (MediaItem) grid.getItemAtPosition(1), true);
        // After the second 2012 title is made a favorite, the favorites-only search returns just
        // that one.
        assertEquals(1, ReleaseYear.find(ctx, "vod", "", "", 2012, true, () -> false).items.size());
        VodCatalog.hiddenStore(ctx).edit().putStringSet("vod", Set.of("10")).commit();
        // Hiding category 10 leaves no 2012 titles, so both 2012 titles are in category 10.
        assertEquals(0, ReleaseYear.find(ctx, "vod", "", "", 2012, false, () -> false).items.size());

        // The recursive CTE counts i from 1 to 5001. It inserts 5001 titles with ids 9000001 to
        // 9005001, all in category 14 and year 1901.
        LibrarySync.open(ctx).execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 5001)"
                + " INSERT INTO items (type, id, title, category_id, year, position) SELECT 'vod', 9000000 + i, 'Extra', '14', 1901, i FROM n");
        ReleaseYear.Result capped = ReleaseYear.find(ctx, "vod", "14", "", 1901, false, () -> false);
        assertTrue(capped.limited);
        // Of the 5001 matches, find returns only 5000 and sets limited.
        assertEquals(5000, capped.items.size());
    }

    /** Answers the latest dialog's field and presses its positive button. */
    private static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work posted by the button click before the next dialog is read.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets a PIN in Settings, then checks that the locked category in the movie menu stays empty
     * until the right PIN is entered.
     */
    @Test public void lockedCategoryStaysClosedUntilThePin() throws Exception {
        Context ctx = Stand.signIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Set at once; then the current PIN is asked first, and a wrong one changes nothing.
        for (String[] entries : new String[][] {{"4321"}, {"9876"}, {"4321", "2468"}}) {
            ArrayList<View> row = new ArrayList<>();
            // Finds the settings row by its label; clicking it opens the PIN dialog.
            settings.getWindow().getDecorView().findViewsWithText(row, "Parental PIN", View.FIND_VIEWS_WITH_TEXT);
            row.get(0).performClick();
            // Pass one sets 4321 with no current PIN. Pass two offers 9876 as the current PIN,
            // which is wrong. Pass three gives the current 4321 and then the new 2468.
            for (String pin : entries) enter(pin);
        }
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertEquals("2468", ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("parental_pin", ""));
        HomeActivity home = open(ctx, "vod");
        ListView menu = find(home.contentRoot, ListView.class);
        GridView grid = home.browseGrid;
        // Seven menu rows here, one more than in the first test, where category 13 was hidden.
        await(() -> menu.getCount() == 7 && grid.getCount() == 60);
        assertFalse(ParentalControl.openCategory(home, "vod", "10", "Action", () -> {}));
        // Paging all categories with room for 200 returns 141 titles. FrameTest's home panel
        // counts 142 movies, and the one title of the locked category is missing from this page.
        assertEquals(141, VodCatalog.page(home, "vod", "", "", 200, 0).size());
        menu.requestFocus();
        menu.setSelection(5); // Adult 18+
        // Selecting the locked category shows an empty grid instead of its titles.
        await(() -> grid.getCount() == 0);
        // Clicks the locked row twice: first with a wrong PIN, which must leave the grid empty,
        // then with the PIN set above.
        for (String pin : new String[] {"1111", "2468"}) {
            menu.performItemClick(null, 5, 5);
            enter(pin);
            if (pin.equals("1111")) {
                assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
                assertEquals(2, ShadowToast.shownToastCount()); // Settings' and this one
                assertEquals(0, grid.getCount());
            }
        }
        await(() -> grid.getCount() == 1);
        assertEquals("Midnight Velvet (2010)", title(grid, 0));
        // The unlocked title's category is locked, so the screensaver hides it. A category-10 item
        // is not hidden.
        assertTrue(ParentalControl.hideOnScreensaver(ctx, (MediaItem) grid.getItemAtPosition(0)));
        assertFalse(ParentalControl.hideOnScreensaver(ctx, new MediaItem("1001", "1001", "vod", "Iron Harbour", "", "x", "10")));
    }

    @Test public void favoritesRowListsFavorites() throws Exception {
        Context ctx = Stand.signIn();
        VodCatalog.setFavorite(ctx, new MediaItem("1010", "1010", "vod", "Paper Lanterns (2008)", "", "", "12"), true);
        // Sleeps so the two favorites get different times. The row lists them in the order they
        // were added.
        Thread.sleep(5);
        VodCatalog.setFavorite(ctx, new MediaItem("1002", "1002", "vod", "Night Courier (1997)", "", "", "10"), true);
        HomeActivity home = open(ctx, "vod");
        ListView menu = find(home.contentRoot, ListView.class);
        await(() -> menu.getCount() == 7 && home.browseGrid.getCount() == 60);
        menu.requestFocus();
        // Position 1 of the menu is the Favorites row.
        menu.setSelection(1);
        await(() -> home.browseGrid.getCount() == 2);
        assertEquals("Paper Lanterns (2008)", title(home.browseGrid, 0));
        assertEquals("Night Courier (1997)", title(home.browseGrid, 1));
    }
}
