package tv.dorsavik.iptv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import catalog.LibrarySync;
import core.Prefs;
import core.VodCatalog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static SignInActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)
                .putExtra("add_provider_account", true).putExtra("playlist_manager", true);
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
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test public void addingAnAccountFillsTheCatalog() throws Exception {
        SignInActivity a = signIn(Stand.url(), Stand.USER, Stand.PASSWORD);
        await(a::isFinishing);
        Stand.awaitImport();
        assertEquals(Stand.USER + "@" + Stand.url(), Prefs.profileKey(ctx));
        assertEquals("done", LibrarySync.progress(ctx).getString("state", ""));
        assertEquals(142, LibrarySync.progress(ctx).getInt("vod", 0));
        assertTrue(VodCatalog.page(ctx, "vod", "", "", 60, 0).size() > 0);
    }

    @Test public void emptyFieldsAndWrongCredentialsAreRefused() throws Exception {
        SignInActivity a = signIn(Stand.url(), Stand.USER, "");
        assertTrue(a.message.getText().toString().startsWith("Please fill in"));
        SignInActivity b = signIn(Stand.url(), Stand.USER, "wrong");
        await(() -> b.message.getText().toString().equals("Wrong user name or password"));
        assertFalse(b.isFinishing());
        assertEquals(0, Prefs.playlists(ctx).length());
        assertEquals("", Prefs.profileKey(ctx));
    }

    @Test public void deleteIsRefusedWhileAnImportRuns() throws Exception {
        Stand.signIn();
        CountDownLatch latch = new CountDownLatch(1);
        Thread importer = new Thread(() -> { try { latch.await(); } catch (InterruptedException stopped) {} });
        importer.start();
        a2.g4.d = importer;
        SignInActivity a = open();
        assertTrue(click(a.playlists, "Delete"));
        assertEquals(1, Prefs.playlists(ctx).length());
        importer.join(5000);   // canDelete interrupted it
        latch.countDown();
        assertTrue(click(a.playlists, "Delete"));
        assertEquals(0, Prefs.playlists(ctx).length());
        assertEquals("", Prefs.profileKey(ctx));
        assertFalse(LibrarySync.file(ctx, Stand.USER + "@" + Stand.url()).exists());
    }

    @Test public void anImportAgainstAGoneServerFails() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        SignInActivity.save(ctx, "http://127.0.0.1:" + port, "u", "p");
        Stand.awaitImport();
        assertEquals("failed", LibrarySync.progress(ctx).getString("state", ""));
    }

    @Test public void anExpiredAccountGetsANotice() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"exp_date\":\"1000\"}}".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            SignInActivity.save(ctx, "http://127.0.0.1:" + server.getAddress().getPort(), "u", "p");
            LinearLayout actions = new LinearLayout(ctx);
            actions.addView(new View(ctx));
            ArrayList<View> focusable = new ArrayList<>();
            ActivationGate.attachHome(actions, focusable);
            await(() -> focusable.size() == 1);
            assertEquals("Subscription expired", ((TextView) actions.getChildAt(0)).getText().toString());
            assertSame(actions.getChildAt(0), focusable.get(0));
        } finally {
            Stand.awaitImport();
            server.stop(0);
        }
        long now = System.currentTimeMillis();
        assertEquals("Account not active", ActivationGate.notice(new JSONObject("{\"status\":\"Banned\"}"), now));
        assertNull(ActivationGate.notice(new JSONObject("{\"status\":\"Active\",\"exp_date\":\"" + (now / 1000 + 99) + "\"}"), now));
    }

    private static String menuText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test public void aNewerVersionIsBadgedAndDownloaded() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        UpdateMenu.open(a);
        await(() -> menuText().contains("No update server is set"));
        ctx.getSharedPreferences("app_settings", 0).edit().putString("update_server", Stand.url() + "/update").commit();
        TextView button = new TextView(a);
        AppUpdater.badge(a, button);
        await(() -> "Update available".equals(button.getContentDescription()));
        UpdateMenu.open(a);
        await(() -> menuText().contains("Installed version: 1.0 (1)") && menuText().contains("On the server: 1.1 (2)"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(4096, new File(install.getData().getPath()).length());
    }
}
