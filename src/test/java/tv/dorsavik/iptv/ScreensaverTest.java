package tv.dorsavik.iptv;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest {
    private static final KeyEvent KEY = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);

    /** Home, signed in and focused; a key first, so the startup favorite's preview never starts. */
    private static HomeActivity home() throws Exception {
        Stand.signIn();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
        home.dispatchKeyEvent(KEY);
        return home;
    }

    /** Idles the main looper while the real background threads work, until the screensaver shows (with a slide) or time runs out. */
    private static Dialog shown(long millis, boolean slide) throws Exception {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && (!slide || title(dialog).length() > 0)) return dialog;
        }
        return null;
    }

    /** The screensaver's children: artwork, shade, title. */
    private static View part(Dialog dialog, int index) {
        return ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    private static CharSequence title(Dialog dialog) {
        return ((TextView) part(dialog, 2)).getText();
    }

    @Test public void opensAfterIdleTimeAndAKeyClosesIt() throws Exception {
        home();
        ShadowLooper.idleMainLooper(299, TimeUnit.SECONDS);
        assertNull(shown(500, false));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog dialog = shown(30000, true);
        assertNotNull(dialog);
        // Vod and series interleave in catalog order; Iron Harbour's backdrop is 1920x1080.
        assertEquals("Iron Harbour (1985)", title(dialog).toString());
        assertEquals(1920, ((BitmapDrawable) ((ImageView) part(dialog, 0)).getDrawable()).getBitmap().getWidth());

        dialog.dispatchKeyEvent(KEY);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // The countdown starts again.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        Dialog again = shown(30000, true);
        assertTrue(again != null && again != dialog);
    }

    @Test public void staysAwayOnLiveTv() throws Exception {
        HomeActivity home = home();
        home.navigate("live");
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        assertNull(shown(3000, false));
    }
}
