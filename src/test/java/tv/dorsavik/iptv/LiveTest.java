/*
 * Robolectric tests of the live TV screen and of the favorite channel that previews at startup.
 * setUp signs in and installs a media info provider that records every DataSource asked for. Tests
 * then check which stream URL was played by building the expected URL with XtreamApiClient. await
 * polls in 50 ms steps of real sleep and main-looper time, up to 100 times. idle advances the main
 * looper by a given span.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import core.MediaItem;
import core.VodCatalog;
import core.XtreamApiClient;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * A thread-safe list of every source passed to the shadow media players, shared by the
     * provider and the assertions.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    private Context ctx;

    @Before public void setUp() throws Exception {
        ctx = Stand.signIn();
        // Records each source, then gives it a 600-second duration so playback can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(600_000, 0);
        });
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int n = 0; n < 100 && !done.getAsBoolean(); n++) {
            Thread.sleep(50);
            idle(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle(long ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    @Test public void liveScreenPlaysChosenChannelAndTogglesFavorite() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.navigate("live");
        idle(100);
        // After navigating to live, the content root's first child is the LiveScreen.
        LiveScreen screen = (LiveScreen) home.contentRoot.getChildAt(0);

        // The player sits behind everything; the overlay holds only the guide, docked at the bottom.
        assertSame(screen.overlay.playerFrame, screen.getChildAt(0));
        FrameLayout.LayoutParams overlay = (FrameLayout.LayoutParams) screen.overlay.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, overlay.gravity);
        assertSame(screen.guide, screen.overlay.getChildAt(0));

        ListView categories = screen.categoryList, channels = screen.channelList;
        await(() -> categories.getCount() == 5 && channels.getCount() == 8); // All + 4 categories, 8 channels
        int news = -1;
        // Searches from position 1 to skip All. news keeps -1 if no row reads "News".
        for (int p = 1; p < categories.getCount(); p++)
            if ("News".equals(text(categories, p))) news = p;
        categories.requestFocus();
        categories.setSelection(news);
        // The News category holds three channels.
        await(() -> channels.getCount() == 3);

        channels.requestFocus();
        channels.setSelection(1);
        // After one second on row 1, that channel's stream URL must have been played. The expected
        // item is read from category "1", the id this test uses for News.
        idle(1000);
        MediaItem chosen = VodCatalog.page(ctx, "live", "1", "", 10, 0).get(1);
        String url = XtreamApiClient.from(ctx).streamUrl("live", chosen.id, chosen.streamId);
        assertTrue(played.contains(DataSource.toDataSource(url)));
        ViewGroup rows = (ViewGroup) screen.guide.getChildAt(0);
        // The guide fills in rows for the chosen channel.
        await(() -> rows.getChildCount() > 0);

        // MENU toggles the highlighted channel's favorite, so a second press removes it again.
        channels.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(VodCatalog.isFavorite(ctx, chosen));
        channels.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(VodCatalog.isFavorite(ctx, chosen));

        // Another category: the channel now on the highlighted row is the one acted on.
        categories.requestFocus();
        // Sports is the category right after News.
        categories.setSelection(news + 1); // Sports
        await(() -> channels.getCount() == 2);
        channels.requestFocus();
        // No new channel selection is made, so row 1 is still highlighted in the Sports list.
        idle(1000);
        MediaItem sports = VodCatalog.page(ctx, "live", "2", "", 10, 0).get(1);
        assertTrue(played.contains(DataSource.toDataSource(XtreamApiClient.from(ctx).streamUrl("live", sports.id, sports.streamId))));
        channels.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(VodCatalog.isFavorite(ctx, sports));
        // DPAD_LEFT returns focus to the categories, with Sports still selected.
        channels.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(categories.hasFocus());
        assertEquals(news + 1, categories.getSelectedItemPosition());
    }

    /**
     * Builds a fresh row view from the adapter and reads its first child. This assumes the row is
     * a ViewGroup whose child 0 is a TextView.
     */
    private static String text(ListView list, int position) {
        ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
        return String.valueOf(((android.widget.TextView) row.getChildAt(0)).getText());
    }

    @Test public void startupFavoritePreviewsUnlessInteractionCameFirst() throws Exception {
        // locked comes from category 4 and favorite from category 2.
        MediaItem locked = VodCatalog.page(ctx, "live", "4", "", 10, 0).get(0), favorite = VodCatalog.page(ctx, "live", "2", "", 10, 0).get(0);
        VodCatalog.setFavorite(ctx, locked, true); // the first favorite, but Adult XXX is locked by the PIN
        Thread.sleep(5);
        VodCatalog.setFavorite(ctx, favorite, true);
        // Setting a PIN locks category 4, so the startup preview must skip the first favorite.
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("parental_pin", "2468").commit();
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true);
        HomeActivity home = controller.get();
        idle(1000);
        // Interaction comes one second in, and five seconds later still nothing plays.
        Screensaver.interaction(home); // a key or touch before the preview starts cancels it
        idle(5000);
        assertFalse(StartupFavorite.playing(home));

        // Pause and resume schedule the preview again. It is not playing at 3 s but is playing by
        // 4.5 s, so it starts in between.
        controller.pause().resume();
        idle(3000);
        assertFalse(StartupFavorite.playing(home));
        idle(1500);
        assertTrue(home.isHomePreviewPlaying());
        // The startup URL is built with an empty stream id.
        assertTrue(played.contains(DataSource.toDataSource(XtreamApiClient.from(ctx).streamUrl("live", favorite.id, ""))));
        assertFalse(played.contains(DataSource.toDataSource(XtreamApiClient.from(ctx).streamUrl("live", locked.id, ""))));
        Screensaver.interaction(home);
        // Any interaction stops the preview and removes its tagged view from the content root.
        assertFalse(home.isHomePreviewPlaying());
        assertNull(home.contentRoot.findViewWithTag("dorsavik-startup-favorite"));
    }
}
