/*
 * Signs in to the Xtream server named by the system properties, or to the local one from Stand,
 * waits for the import, launches whatever activity the manifest marks as launcher and saves a
 * 1920x1080 PNG of its window. The configured 960x540 dp at xhdpi (2x) is 1920x1080 px, which is
 * why the screenshot uses those sizes.
 */
package tv.dorsavik.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (README): signs in to the Xtream server named by -Dxtream (the stand-in),
 * launches the manifest's launcher activity under Robolectric and leaves target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Each property falls back to Stand's local server and demo account when unset.
        SignInActivity.save(ctx, System.getProperty("xtream", Stand.url()),
                System.getProperty("xtream.user", Stand.USER), System.getProperty("xtream.password", Stand.PASSWORD));
        Stand.awaitImport();
        // The launcher class is read from the manifest at run time, so a change of home activity
        // needs no edit here.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity home = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // About two seconds of real time for background loads, with posted results run after each
        // pause.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        View root = home.getWindow().getDecorView();
        // An explicit measure and layout at the screenshot size makes the draw use exactly these
        // bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
        Bitmap shot = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + home.getClass().getName() + "; screen: target/home.png");
    }
}
