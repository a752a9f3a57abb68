package tv.dorsavik.iptv;

import core.MediaItem;
import core.VodCatalog;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** The titles of one release year, at most 5,000; hidden and locked categories never show. */
public final class ReleaseYear {
    static final int LIMIT = 5000;

    public static final class Result {
        public final ArrayList<MediaItem> items = new ArrayList<>();
        public boolean limited;
    }

    /** categoryId "" = all; favorites match the year in their titles. Stops once cancelled says so. */
    public static Result find(Context ctx, String type, String categoryId, String search, int year,
            boolean favorites, BooleanSupplier cancelled) {
        Result result = new Result();
        String text = search == null ? "" : search.trim();
        if (favorites) {
            Pattern pattern = Pattern.compile("(?<![0-9])" + year + "(?![0-9])");
            for (MediaItem item : VodCatalog.favorites(ctx, type)) {
                if (pattern.matcher(item.title).find()
                        && item.title.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) result.items.add(item);
            }
            return result;
        }
        ArrayList<String> args = new ArrayList<>();
        String where = VodCatalog.visible(ctx, type, args) + " AND year = ?";
        args.add(String.valueOf(year));
        if (!categoryId.isEmpty()) {
            where += " AND category_id = ?";
            args.add(categoryId);
        }
        where += VodCatalog.matching(text, args);
        // Chunks of 1,000 up to one more than the limit, which tells that more matches exist.
        while (result.items.size() <= LIMIT && !cancelled.getAsBoolean()) {
            int want = Math.min(1000, LIMIT + 1 - result.items.size());
            ArrayList<MediaItem> chunk = VodCatalog.query(ctx, where, "position", args, want, result.items.size());
            result.items.addAll(chunk);
            if (chunk.size() < want) break;
        }
        result.limited = result.items.size() > LIMIT;
        if (result.limited) result.items.remove(LIMIT);
        return result;
    }
}
