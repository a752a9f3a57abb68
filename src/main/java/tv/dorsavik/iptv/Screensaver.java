/*
 * Runs an idle screensaver for the home screen: after five minutes without interaction it shows
 * full-screen, slowly panning artwork of movies and series from the catalog. The static methods
 * keep one Session per HomeActivity, and interaction() restarts that session's idle timer. The
 * timer calls load, which gathers eligible items on a worker thread and then calls open on the
 * main thread. open shows the dialog, and showNext fetches one image at a time and schedules
 * itself every ten seconds. All session state is read and written only on the main looper, and
 * worker threads hand their results back through the handler.
 */
package tv.dorsavik.iptv;

import core.ArtworkResolver;
import core.MediaItem;
import core.VodCatalog;
import core.XtreamApiClient;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.WeakHashMap;

import org.json.JSONObject;

public final class Screensaver {
    /**
     * Both values are in milliseconds: five minutes of idle time before the screensaver starts,
     * and ten seconds per slide, which is also the length of each pan animation.
     */
    private static final long IDLE = 300_000, SLIDE = 10_000;
    /**
     * The keys are held weakly, so a session does not keep a discarded activity reachable once
     * nothing else refers to it.
     */
    private static final WeakHashMap<HomeActivity, Session> SESSIONS = new WeakHashMap<>();

    public static void resume(HomeActivity home) {
        // Closing any earlier session first keeps at most one live session per activity, so two
        // idle timers cannot race.
        stop(home);
        Session session = new Session(home);
        SESSIONS.put(home, session);
        session.reset();
    }

    public static void stop(HomeActivity home) {
        Session session = SESSIONS.remove(home);
        if (session != null) session.close();
    }

    public static void interaction(Activity activity) {
        if (activity instanceof HomeActivity) {
            HomeActivity home = (HomeActivity) activity;
            // StartupFavorite.cancel is called on every interaction, before the idle timer is
            // restarted.
            StartupFavorite.cancel(home);
            Session session = SESSIONS.get(home);
            if (session != null) session.reset();
        }
    }

    private static final class Session {
        final HomeActivity home;
        final Handler handler = new Handler(Looper.getMainLooper());
        final ArrayList<MediaItem> slides = new ArrayList<>();
        final Runnable idle = this::load;
        final Runnable next = () -> showNext();
        Dialog dialog;
        ImageView artwork;
        TextView title;
        long lastInteraction;
        int index, failed;
        boolean closed;

        Session(HomeActivity home) {
            this.home = home;
        }

        /**
         * The timer is re-armed only when no screensaver is showing; when the dialog is dismissed,
         * its listener calls this again to start a fresh countdown.
         */
        void reset() {
            lastInteraction = SystemClock.uptimeMillis();
            handler.removeCallbacks(idle);
            if (!closed && dialog == null) handler.postDelayed(idle, IDLE);
        }

        /**
         * The field is cleared before dismissing, so dismiss() cannot dismiss the same dialog
         * twice. The dismiss listener's own call to reset does nothing because closed is already
         * set.
         */
        void close() {
            closed = true;
            handler.removeCallbacksAndMessages(null);
            if (dialog != null) {
                Dialog current = dialog;
                dialog = null;
                current.dismiss();
            }
        }

        void load() {
            if (closed) return;
            // When the window is unfocused, the live section is open or a home preview is playing,
            // start is postponed by another full idle period instead of being skipped for good.
            if (!home.hasWindowFocus() || "live".equals(home.section) || home.isHomePreviewPlaying()) {
                reset();
                return;
            }
            // This snapshot is compared later with lastInteraction. Any reset in between changes
            // that value and makes the loaded results stale.
            long armedAt = lastInteraction;
            new Thread(() -> {
                try {
                    ArrayList<MediaItem> vod = VodCatalog.page(home, "vod", "", "", 80, 0);
                    ArrayList<MediaItem> series = VodCatalog.page(home, "series", "", "", 80, 0);
                    ArrayList<MediaItem> eligible = new ArrayList<>();
                    // Interleaves the two lists, vod[0], series[0], vod[1] and so on, so slides
                    // alternate between movies and series. If one list is shorter, the rest of the
                    // longer one follows.
                    for (int i = 0; i < Math.max(vod.size(), series.size()); i++) {
                        if (i < vod.size()) add(eligible, vod.get(i));
                        if (i < series.size()) add(eligible, series.get(i));
                    }
                    handler.post(() -> {
                        // Any interaction since the idle timer fired cancels this run
                        if (closed || armedAt != lastInteraction) return;
                        if (!home.hasWindowFocus() || "live".equals(home.section) || home.isHomePreviewPlaying()) {
                            reset();
                            return;
                        }
                        slides.clear();
                        slides.addAll(eligible);
                        // If no item passes the filter, the timer is re-armed rather than opening
                        // an empty screensaver.
                        if (slides.isEmpty()) reset();
                        else open();
                    });
                } catch (Exception ignored) {
                    handler.post(() -> {
                        // After a failed load, the timer is re-armed only if nothing else has
                        // restarted it since.
                        if (!closed && armedAt == lastInteraction) reset();
                    });
                }
            }, "VoltexScreensaver").start();
        }

        /**
         * An item is accepted only if it has a non-empty image and is not hidden by parental
         * settings for the screensaver.
         */
        void add(ArrayList<MediaItem> out, MediaItem item) {
            if (item != null && item.image != null && !item.image.isEmpty() && !ParentalControl.hideOnScreensaver(home, item))
                out.add(item);
        }

        void open() {
            // Each run counts its own failures.
            failed = 0;
            dialog = new Dialog(home, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            FrameLayout root = new FrameLayout(home);
            root.setBackgroundColor(0xFF07111F);
            artwork = new ImageView(home);
            artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
            root.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
            View gradient = new View(home);
            gradient.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x11000000, 0x11000000, 0xDD07111F}));
            root.addView(gradient, new FrameLayout.LayoutParams(-1, -1));
            title = new TextView(home);
            title.setTextColor(Color.WHITE);
            title.setTextSize(25);
            title.setTypeface(null, Typeface.BOLD);
            title.setShadowLayer(5, 0, 2, Color.BLACK);
            title.setPadding(48, 0, 48, 36);
            root.addView(title, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
            dialog.setContentView(root);
            // Every key press closes the screensaver. Returning true consumes both down and up
            // events, so the key that wakes the screen is not passed on to the dialog.
            dialog.setOnKeyListener((d, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN) dismiss();
                return true;
            });
            root.setOnClickListener(v -> dismiss());
            // Cancelling the animation and the pending slide stops the old run from touching views
            // that are no longer shown. reset then starts the next idle countdown.
            dialog.setOnDismissListener(d -> {
                artwork.animate().cancel();
                dialog = null;
                handler.removeCallbacks(next);
                reset();
            });
            dialog.show();
            // The immersive flags are set on the decor view after show() so that the navigation
            // and status bars stay hidden while slides play.
            if (dialog.getWindow() != null) dialog.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            showNext();
        }

        void dismiss() {
            if (dialog != null) dialog.dismiss();
        }

        void showNext() {
            if (dialog == null || slides.isEmpty()) return;
            // Pan direction cycles through four variants
            int pan = index % 4;
            // Index is read for pan before it is incremented, so slide 0 uses pan 0, slide 1 uses
            // pan 1 and so on. The list position wraps with modulo, so slides repeat endlessly.
            MediaItem item = slides.get(index++ % slides.size());
            // Each later call increments index, so a bitmap that arrives after a newer slide has
            // started fails the index != expected check and is dropped.
            int expected = index;
            new Thread(() -> {
                Bitmap bitmap = null;
                JSONObject metadata = null;
                try {
                    XtreamApiClient client = XtreamApiClient.from(home);
                    if (client != null) {
                        boolean series = "series".equals(item.type);
                        // Metadata is optional: if the client is missing or the call throws,
                        // metadata stays null and artwork is resolved from the item alone.
                        metadata = client.call(series ? "get_series_info" : "get_vod_info",
                                series ? "series_id" : "vod_id", item.id);
                    }
                } catch (Exception ignored) {
                }
                try {
                    ArrayList<String> urls = ArtworkResolver.resolve(item, metadata);
                    // At most the first five candidate URLs are tried, stopping at the first that
                    // yields an acceptable bitmap.
                    for (int i = 0; i < Math.min(5, urls.size()) && bitmap == null; i++)
                        bitmap = sharpArtwork(urls.get(i));
                } catch (Exception ignored) {
                }
                Bitmap finalBitmap = bitmap;
                handler.post(() -> {
                    if (closed || dialog == null || index != expected) return;
                    if (finalBitmap == null) {
                        // Consecutive failures are counted, and the screensaver closes once it has
                        // failed as many times as there are slides.
                        failed++;
                        if (failed >= slides.size()) dismiss();
                        else showNext();
                        return;
                    }
                    failed = 0;
                    title.setText(item.title);
                    artwork.setImageBitmap(finalBitmap);
                    artwork.animate().cancel();
                    // Scaling by 1.18 about the view's center adds 9% of overflow on each side.
                    // The 7% pan below therefore never shows an uncovered edge.
                    artwork.setScaleX(1.18f);
                    artwork.setScaleY(1.18f);
                    // Posting to the view waits until it has been laid out, so getWidth and
                    // getHeight are real sizes when the pan range is computed.
                    artwork.post(() -> {
                        if (dialog == null || closed || index != expected) return;
                        float xRange = artwork.getWidth() * .07f, yRange = artwork.getHeight() * .07f;
                        // Pan 0 moves the image from up to down, pan 1 from right to left, pan 2
                        // from left to right and pan 3 from down to up. Each starts at one extreme
                        // and ends at the opposite one.
                        artwork.setTranslationX(pan == 1 ? xRange : pan == 2 ? -xRange : 0);
                        artwork.setTranslationY(pan == 0 ? -yRange : pan == 3 ? yRange : 0);
                        artwork.animate().translationX(pan == 1 ? -xRange : pan == 2 ? xRange : 0)
                                .translationY(pan == 0 ? yRange : pan == 3 ? -yRange : 0)
                                .setDuration(SLIDE).setInterpolator(new LinearInterpolator()).start();
                    });
                    // The next slide is scheduled ten seconds after this image appears, so each
                    // slide's interval also includes the time spent fetching it.
                    handler.postDelayed(next, SLIDE);
                });
            }, "ScreensaverArtwork").start();
        }
    }

    // Downloads artwork and decodes it only if it is at least 1280x720 and landscape, downsampled to at most 3840x2160
    private static Bitmap sharpArtwork(String url) {
        // Any URL that is not http or https, including a null URL, is rejected without a network
        // request.
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(8000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    // The download is abandoned once it would exceed 12 MiB (12 << 20 bytes).
                    if (out.size() + read > 12 << 20) return null;
                    out.write(buffer, 0, read);
                }
            }
            byte[] data = out.toByteArray();
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass reads only the dimensions and allocates no pixels.
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            // The width must be at least 1.4 times the height. For example, 1920x1080 gives 19200
            // ≥ 15120 and passes, while 1280x1000 gives 12800 < 14000 and is rejected.
            if (bounds.outWidth < 1280 || bounds.outHeight < 720
                    || bounds.outWidth * 10L < bounds.outHeight * 14L) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The sample size doubles until both sides fit within 3840x2160. For example, a
            // 7680x4320 image stops at 2 and decodes to 3840x2160.
            while (bounds.outWidth / options.inSampleSize > 3840
                    || bounds.outHeight / options.inSampleSize > 2160) options.inSampleSize *= 2;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception ignored) {
            return null;
        } finally {
            // The connection is disconnected on every path, including the early null returns and
            // exceptions.
            if (connection != null) connection.disconnect();
        }
    }
}
