/*
 * Robolectric tests for the screen that hides catalog categories. They open
 * FolderVisibilityActivity for movies, wait until its entries have loaded, read each list row as
 * its joined texts, click rows or "Show all categories", and check through VodCatalog and
 * CategoryVisibility that hidden categories drop out of paging and category lists. An unknown type
 * must close the screen.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import catalog.Category;
import core.MediaItem;
import core.VodCatalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VisibilityTest {
    @Test public void hidesAndShowsCategories() throws Exception {
        Context ctx = Stand.signIn();
        View panel = open(ctx);
        ListView list = find(panel, ListView.class, null);
        // Five movie categories are expected; each row reads name, item count and state.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Action 5 ON", row(list, 0));

        // A click on a row toggles that category between ON and HIDDEN.
        list.performItemClick(null, 0, 0);
        assertEquals("Action 5 HIDDEN", row(list, 0));
        assertEquals("Drama 4 ON", row(list, 1));
        // Kept, and still listed when the screen opens again.
        assertEquals("Action 5 HIDDEN", row(find(open(ctx), ListView.class, null), 0));
        // Category "10" is expected to be Action's id: no item in a 200-item page may carry it,
        // and paging that category directly yields nothing.
        for (MediaItem item : VodCatalog.page(ctx, "vod", "", "", 200, 0)) assertNotEquals("10", item.categoryId);
        assertTrue(VodCatalog.page(ctx, "vod", "10", "", 60, 0).isEmpty());
        for (Category category : CategoryVisibility.categoryNames(ctx, "vod", VodCatalog.rawHidden(ctx, "vod")))
            assertNotEquals("10", category.id);

        // Clearing everything must restore the row, empty the hidden set and put movie 1001 back
        // at the head of the first page.
        find(panel, TextView.class, "Show all categories").performClick();
        assertEquals("Action 5 ON", row(list, 0));
        assertTrue(VodCatalog.rawHidden(ctx, "vod").isEmpty());
        assertEquals("1001", VodCatalog.page(ctx, "vod", "", "", 1, 0).get(0).id);
    }

    @Test public void otherTypeClosesTheScreen() {
        // With an unknown type the activity finishes during create, before it shows anything.
        assertTrue(Robolectric.buildActivity(FolderVisibilityActivity.class,
                new Intent().putExtra("type", "bogus")).create().get().isFinishing());
    }

    /** The screen for Movies, once its categories have loaded. */
    private static View open(Context ctx) throws Exception {
        FolderVisibilityActivity screen = Robolectric.buildActivity(FolderVisibilityActivity.class,
                new Intent(ctx, FolderVisibilityActivity.class).putExtra("type", "vod")).setup().get();
        // Polls up to 200 × 50 ms, ten seconds, while idling delivers the background load's
        // results to the UI thread.
        for (int i = 0; i < 200 && screen.entries.isEmpty(); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
        return screen.findViewById(android.R.id.content);
    }

    /** A row's texts joined by spaces. */
    private static String row(ListView list, int position) {
        // A null convertView makes the adapter build a fresh row each time, so the text reflects
        // the current state.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++)
            text.append(i > 0 ? " " : "").append(((TextView) row.getChildAt(i)).getText());
        return text.toString();
    }

    private static <T extends View> T find(View view, Class<T> kind, String text) {
        // Depth-first, returning the first match; a text is compared only through a TextView cast,
        // so a text is given only with TextView kinds.
        if (kind.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return kind.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), kind, text);
                if (found != null) return found;
            }
        return null;
    }
}
