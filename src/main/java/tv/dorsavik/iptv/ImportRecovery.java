/*
 * Handles an import that is still running when the user wants to change playlists. canDelete and
 * the button added by attach both interrupt the worker thread through stop, and the button then
 * opens the playlist manager. logFailure records a failed import by section and exception type
 * only.
 */
package tv.dorsavik.iptv;

import catalog.ImportThread;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class ImportRecovery {

    /**
     * Returns true at once when ImportThread.running reports false. Otherwise it interrupts the worker and returns
     * false, so the caller must not delete now and the user tries again.
     */
    public static boolean canDelete(Context context) {
        if (!ImportThread.running(context)) return true;
        // The interrupt only asks the thread to stop, so the thread may still be running when the
        // toast appears.
        stop(context);
        Toast.makeText(context, "Stopping the download. Please try deleting again shortly.", Toast.LENGTH_LONG).show();
        return false;
    }

    public static void attach(final LinearLayout list) {
        // The tag makes attach idempotent, so a list that already holds the button is left
        // unchanged.
        if (list.findViewWithTag("nova-manage-playlists") != null) return;
        final Context ctx = list.getContext();
        TextView button = new TextView(ctx);
        button.setTag("nova-manage-playlists");
        button.setText("Stop loading / manage playlists");
        button.setTextColor(Color.WHITE);
        button.setTextSize(14f);
        button.setGravity(Gravity.CENTER);
        button.setFocusable(true);
        button.setClickable(true);
        button.setPadding(dp(ctx, 10), dp(ctx, 11), dp(ctx, 10), dp(ctx, 11));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFF1A2E49);
        drawable.setCornerRadius(dp(ctx, 8));
        drawable.setStroke(dp(ctx, 1), 0xFF6B93B9);
        button.setBackground(drawable);
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focused) {
                // Focus is shown only through opacity, full when focused and 80% otherwise,
                // because the background never changes.
                view.setAlpha(focused ? 1f : .8f);
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The import is interrupted first, and only then does the sign-in screen open in
                // playlist-manager mode with the same extras as HomeHeader.addAccount.
                stop(ctx);
                Intent intent = new Intent(ctx, SignInActivity.class);
                intent.putExtra("add_provider_account", true);
                intent.putExtra("playlist_manager", true);
                ctx.startActivity(intent);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(ctx, 8);
        list.addView(button, params);
    }

    public static void logFailure(Exception error, SharedPreferences progress) {
        // A missing phase becomes an empty string, which matches no keyword and is logged as
        // section=other, and lower-casing with Locale.ROOT keeps the matching independent of the
        // device language.
        String phase = progress.getString("phase", "").toLowerCase(Locale.ROOT);
        String section = "other";
        // The checks run in order, so a phase such as "live vod" reports movies, and "movie" also
        // matches "movies".
        if (phase.contains("movie") || phase.contains("vod")) section = "movies";
        else if (phase.contains("live")) section = "live";
        else if (phase.contains("series")) section = "series";
        // Only the section and the exception's simple class name are logged, never its message.
        Log.w("NovaImport", "Import failed: section=" + section + " type="
                + error.getClass().getSimpleName());
    }

    // Interrupts the running import thread, if any
    private static void stop(Context context) {
        if (ImportThread.running(context)) {
            // worker is read into a local so that the null check and the interrupt use the same
            // reference.
            Thread worker = ImportThread.worker;
            if (worker != null) worker.interrupt();
        }
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
