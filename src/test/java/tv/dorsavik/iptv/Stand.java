package tv.dorsavik.iptv;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Test helper: the Xtream stand-in in-process on a free loopback port, and a signed-in, imported playlist. */
final class Stand {
    static final String USER = "demo", PASSWORD = "demo1234";
    private static HttpServer server;

    static synchronized String url() throws Exception {
        if (server == null) server = stubs.XtreamStub.start(0, Path.of("stubs/xtream-data.json"));
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Saves the stand-in's account as the active playlist and waits for its import to end. */
    static Context signIn() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SignInActivity.save(ctx, url(), USER, PASSWORD);
        awaitImport();
        return ctx;
    }

    /** The first text view in the tree showing this text, or null. */
    static TextView text(View view, String value) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(value)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), value);
            if (found != null) return found;
        }
        return null;
    }

    static void awaitImport() throws Exception {
        Thread worker = catalog.ImportThread.worker;
        if (worker != null) worker.join(30000);
        ShadowLooper.idleMainLooper();
    }
}
