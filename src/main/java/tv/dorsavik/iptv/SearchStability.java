package tv.dorsavik.iptv;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

/** Keeps search artwork bounded in size and refreshes the rows that show a loaded image. */
public final class SearchStability {
    /** A bitmap larger than 1280x720 scaled down to fit, keeping its aspect; null stays null. */
    public static Bitmap bounded(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() <= 1280 && bitmap.getHeight() <= 720) return bitmap;
        float scale = Math.min(1280f / bitmap.getWidth(), 720f / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Sets the bitmap on every visible row's ImageView tagged with url. */
    public static void updateRows(ListView list, String url, Bitmap bitmap) {
        for (int i = 0; i < list.getChildCount(); i++) update(list.getChildAt(i), url, bitmap);
    }

    private static void update(View view, String url, Bitmap bitmap) {
        if (view instanceof ImageView && url.equals(view.getTag())) ((ImageView) view).setImageBitmap(bitmap);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) update(((ViewGroup) view).getChildAt(i), url, bitmap);
    }
}
