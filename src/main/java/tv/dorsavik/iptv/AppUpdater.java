package tv.dorsavik.iptv;

import common.Dimens;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

/** Reads the update server's version file (update_server + "/version.json" in app_settings). */
public final class AppUpdater {
    /** Marks the button with a yellow dot when the server has a newer version. */
    public static void badge(Activity activity, TextView button) {
        String server = server(activity);
        if (server.isEmpty()) return;
        new Thread(() -> {
            try {
                if (!newer(activity, version(server))) return;
            } catch (Exception unreachable) {
                return;
            }
            activity.runOnUiThread(() -> {
                GradientDrawable dot = new GradientDrawable();
                dot.setShape(GradientDrawable.OVAL);
                dot.setColor(0xffffd600);
                LayerDrawable layer = new LayerDrawable(new GradientDrawable[] {dot});
                layer.setLayerSize(0, Dimens.dp(activity, 9), Dimens.dp(activity, 9));
                layer.setLayerGravity(0, Gravity.TOP | Gravity.RIGHT);
                // A single-line centred text scrolls far right, and the foreground with it: no scrolling.
                button.setHorizontallyScrolling(false);
                button.setForeground(layer);
                button.setContentDescription("Update available");
            });
        }, "AppUpdater").start();
    }

    static String server(Context ctx) {
        return ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("update_server", "").trim();
    }

    /** The version file: versionCode, versionName, url, notes. Call off the main thread. */
    static JSONObject version(String server) throws Exception {
        try (InputStream input = new URL(server + "/version.json").openStream()) {
            return new JSONObject(new String(input.readAllBytes(), "UTF-8"));
        }
    }

    static PackageInfo installed(Context ctx) throws Exception {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }

    @SuppressWarnings("deprecation")
    static boolean newer(Context ctx, JSONObject version) throws Exception {
        return version.optInt("versionCode") > installed(ctx).versionCode;
    }
}
