package catalog;

import core.VodCatalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Loads artwork into image views off the main thread, decoded near the view's size, with a small cache. */
public final class ArtworkLoader {
    private static final ExecutorService LOADS = Executors.newFixedThreadPool(3);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The capacity counts bytes, 16 << 20 = 16,777,216, because sizeOf returns each bitmap's byte
     * count. A 1280×720 bitmap at 4 bytes a pixel takes 3,686,400 bytes, so about four of them fit
     * before the least recently used is evicted.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(16 << 20) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    /**
     * The view's tag keeps the latest url, so a late load never replaces a newer image. keepCurrent
     * leaves the current image until the new one arrives; an empty url clears the view.
     */
    public static void load(Context ctx, String url, ImageView view, boolean keepCurrent, String title, boolean large) {
        view.setTag(url);
        view.setContentDescription(title);
        boolean none = url == null || url.isEmpty();
        Bitmap cached = none ? null : CACHE.get(url);
        // A cache hit, an empty url or keepCurrent false all set the view now. With no hit this
        // sets null and blanks it. Only keepCurrent with a miss leaves the old picture showing
        // until the load lands.
        if (cached != null || !keepCurrent || none) view.setImageBitmap(cached);
        if (cached != null || none) return;
        Context app = ctx.getApplicationContext();
        // Before layout the view reports 0, so the target falls back to 1280×720 for large or
        // 320×180 otherwise. Both sizes are read here on the calling thread, not inside the task.
        int width = view.getWidth() > 0 ? view.getWidth() : large ? 1280 : 320;
        int height = view.getHeight() > 0 ? view.getHeight() : large ? 720 : 180;
        LOADS.execute(() -> {
            Bitmap bitmap = null;
            // Any exception, a timeout or a bad url included, leaves bitmap null, so the task ends
            // without touching the cache or the view.
            try { bitmap = url.startsWith("demo://") ? VodCatalog.demoArtwork(app, url, large) : fetch(url, width, height); } catch (Exception ignored) {}
            if (bitmap == null) return;
            Bitmap ready = bitmap;
            CACHE.put(url, ready);
            // The tag check runs on the main thread at delivery time, so a load for a url the view
            // has since moved away from is dropped here but still stays in the cache.
            MAIN.post(() -> { if (url.equals(view.getTag())) view.setImageBitmap(ready); });
        });
    }

    private static Bitmap fetch(String url, int width, int height) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(15000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
            byte[] buffer = new byte[16384];
            // The whole body is buffered because it is decoded twice, once for bounds and once for
            // pixels.
            for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
        } finally { connection.disconnect(); }
        byte[] data = out.toByteArray();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inSampleSize grows by powers of two. For a 3840×2160 source and a 1280×720 target:
        // 1920×1080 still fits, so it becomes 2. At 4 it would be 960 wide, below 1280, so it
        // stops and the decode gives 1920×1080. An undecodable body leaves outWidth at -1, so the
        // loop never runs.
        options.inSampleSize = 1;
        // This bounds-only pass fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // Halve while the image stays at least the view's size.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
