/*
 * Robolectric tests of the account screens against stub Xtream servers and throwaway HttpServers.
 * They cover sign-in success and failure, a save during a running import, a delete refused while
 * an import runs, an import against a closed port, the expiry notice and header focus order, and
 * the update badge and download. open() builds SignInActivity with both extras so the form and the
 * list exist; signIn() fills the form and clicks; await() polls while draining the main looper,
 * because results come from background threads and are posted back to it.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import catalog.LibrarySync;
import common.Dimens;
import core.Prefs;
import core.VodCatalog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * The application context, whose preferences are the ones the activities read and write.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static SignInActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)
                .putExtra("add_provider_account", true).putExtra("playlist_manager", true);
        // setup() drives the activity through its start-up, so its views exist when the test
        // touches them.
        return Robolectric.buildActivity(SignInActivity.class, intent).setup().get();
    }

    private static SignInActivity signIn(String server, String user, String password) {
        SignInActivity a = open();
        a.server.setText(server);
        a.user.setText(user);
        a.password.setText(password);
        click(a.getWindow().getDecorView(), "Sign in");
        return a;
    }

    /** Clicks the first view showing this text. */
    private static boolean click(View view, String text) {
        View found = Stand.text(view, text);
        // False when no view shows the text or when the view has no click listener.
        return found != null && found.performClick();
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Up to 400 rounds of 25 ms, about 10 s; each round idles the main looper so posted UI
        // work runs.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        // A condition still false after the last round fails the test.
        assertTrue(done.getAsBoolean());
    }

    @Test public void addingAnAccountFillsTheCatalog() throws Exception {
        SignInActivity a = signIn(Stand.url(), Stand.USER, Stand.PASSWORD);
        // The screen finishes only after a successful check and save.
        await(a::isFinishing);
        Stand.awaitImport();
        assertEquals(Stand.USER + "@" + Stand.url(), Prefs.profileKey(ctx));
        assertEquals("done", LibrarySync.progress(ctx).getString("state", ""));
        // The import's progress records 142 under "vod" for the stub data.
        assertEquals(142, LibrarySync.progress(ctx).getInt("vod", 0));
        assertTrue(VodCatalog.page(ctx, "vod", "", "", 60, 0).size() > 0);
    }

    @Test public void aPlaylistAddedDuringAnImportIsLoadedAfterIt() throws Exception {
        HttpServer other = stubs.XtreamStub.start(0, Path.of("stubs/xtream-data.json"));
        try {
            SignInActivity.save(ctx, Stand.url(), Stand.USER, Stand.PASSWORD);
            // save() always sets the new account active, so the second call wins.
            String added = SignInActivity.save(ctx, "http://127.0.0.1:" + other.getAddress().getPort(), Stand.USER, Stand.PASSWORD);
            Stand.awaitImport(); // the first import, which then starts the added one's
            Stand.awaitImport();
            assertEquals(added, Prefs.profileKey(ctx));
            assertEquals("done", LibrarySync.progress(ctx).getString("state", ""));
        } finally {
            other.stop(0);
        }
    }

    @Test public void emptyFieldsAndWrongCredentialsAreRefused() throws Exception {
        // An empty password is refused before any network call, so the message is checked at once.
        SignInActivity a = signIn(Stand.url(), Stand.USER, "");
        assertTrue(a.message.getText().toString().startsWith("Please fill in"));
        SignInActivity b = signIn(Stand.url(), Stand.USER, "wrong");
        // Wrong credentials are only known after the background check, hence the wait.
        await(() -> b.message.getText().toString().equals("Wrong user name or password"));
        assertFalse(b.isFinishing());
        assertEquals(0, Prefs.playlists(ctx).length());
        // With nothing saved, there is no active account and profileKey is empty.
        assertEquals("", Prefs.profileKey(ctx));
    }

    @Test public void deleteIsRefusedWhileAnImportRuns() throws Exception {
        Stand.signIn();
        CountDownLatch latch = new CountDownLatch(1);
        Thread importer = new Thread(() -> { try { latch.await(); } catch (InterruptedException stopped) {} });
        importer.start();
        // With this thread set as ImportThread.worker, the first Delete is refused.
        catalog.ImportThread.worker = importer;
        SignInActivity a = open();
        assertTrue(click(a.playlists, "Delete"));
        assertEquals(1, Prefs.playlists(ctx).length());
        // join waits at most 5 s for the worker to end.
        importer.join(5000);   // canDelete interrupted it
        latch.countDown();
        // With no import running, Delete removes the only account, clears the active key and drops
        // its library file.
        assertTrue(click(a.playlists, "Delete"));
        assertEquals(0, Prefs.playlists(ctx).length());
        assertEquals("", Prefs.profileKey(ctx));
        assertFalse(LibrarySync.file(ctx, Stand.USER + "@" + Stand.url()).exists());
    }

    @Test public void anImportAgainstAGoneServerFails() throws Exception {
        int port;
        // The socket is closed right away, so nothing listens on the port and the import fails.
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        SignInActivity.save(ctx, "http://127.0.0.1:" + port, "u", "p");
        Stand.awaitImport();
        assertEquals("failed", LibrarySync.progress(ctx).getString("state", ""));
    }


    private static View press(View view, int key) {
        // Sends only the key-down event and returns whatever holds focus afterwards.
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        return view.getRootView().findFocus();
    }

    @Test public void anExpiredAccountGetsANotice() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // exp_date is in epoch seconds, so 1000 is long past and the account counts as
            // expired.
            byte[] body = "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"exp_date\":\"1000\"}}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Stand.signIn();
            String active = Prefs.profileKey(ctx);
            ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
            HomeActivity home = controller.get();
            View root = home.getWindow().getDecorView();
            // Saving makes the expired account active while Home is open; the restart cycle lets
            // Home check it again.
            SignInActivity.save(ctx, "http://127.0.0.1:" + server.getAddress().getPort(), "u", "p");
            controller.pause().stop().restart().start().resume(); // Home comes back
            await(() -> Stand.text(root, "Subscription expired") != null);
            // Left/Right walk the bar and the header's buttons in their left-to-right order.
            View notice = Stand.text(root, "Subscription expired"), add = Stand.text(root, "+  Add playlist");
            assertSame(home.header.getChildAt(1), press(home.header.getChildAt(0), KeyEvent.KEYCODE_DPAD_RIGHT));
            assertSame(notice, press(home.header.getChildAt(6), KeyEvent.KEYCODE_DPAD_RIGHT));
            assertSame(add, press(notice, KeyEvent.KEYCODE_DPAD_RIGHT));
            assertSame(notice, press(add, KeyEvent.KEYCODE_DPAD_LEFT));

            // Choosing the first, unexpired account makes it active again, so the notice must go.
            assertTrue(click(open().playlists, active)); // the active account again
            controller.pause().stop().restart().start().resume();
            assertNull(Stand.text(root, "Subscription expired"));
        } finally {
            // Waits for the imports the saves started before the server stops.
            Stand.awaitImport();
            server.stop(0);
        }
        long now = System.currentTimeMillis();
        // A status other than Active gives "Account not active"; an Active account expiring 99 s
        // from now gives no notice.
        assertEquals("Account not active", ActivationGate.notice(new JSONObject("{\"status\":\"Banned\"}"), now));
        assertNull(ActivationGate.notice(new JSONObject("{\"status\":\"Active\",\"exp_date\":\"" + (now / 1000 + 99) + "\"}"), now));
    }

    private static String menuText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Empty until a dialog exists, so the contains checks keep waiting.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /**
     * Native graphics make drawing produce real pixels for the getPixel check.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void aNewerVersionIsBadgedAndDownloaded() throws Exception {
        // Home is built first, so its later resume can check the server and badge the button.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        UpdateMenu.open(a);
        await(() -> menuText().contains("No update server is set"));
        // Only now is a server set, at the stub's /update path.
        ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit().putString("update_server", Stand.url() + "/update").commit();
        home.pause().stop().restart().start().resume(); // back from Settings
        View root = home.get().getWindow().getDecorView(), button = Stand.text(root, "\u2191");
        // The button's content description changes once a newer version is found.
        await(() -> "Update available".equals(button.getContentDescription()));
        // Measuring and laying out at 1920x1080 gives the button a real position and size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1920, 1080);
        Bitmap shot = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        int[] at = new int[2];
        button.getLocationInWindow(at);
        int inset = Dimens.dp(a, 3);
        // The pixel 3 dp in from the top and right edges must be the yellow dot.
        assertEquals(0xffffd600, shot.getPixel(at[0] + button.getWidth() - inset, at[1] + inset)); // the dot, top right
        UpdateMenu.open(a);
        await(() -> menuText().contains("Installed version: 1.0 (1)") && menuText().contains("On the server: 1.1 (2)"));
        // Pressing Download starts the copy to update.apk and then the install intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer is handed the downloaded file, 4096 bytes long.
        assertEquals(4096, new File(install.getData().getPath()).length());
    }
}
