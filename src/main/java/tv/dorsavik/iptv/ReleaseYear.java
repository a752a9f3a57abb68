package tv.dorsavik.iptv;

import catalog.LibrarySync;
import core.MediaItem;
import core.VodCatalog;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/** The titles of one release year, at most 5,000; hidden categories never show. */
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
        HashSet<String> hidden = VodCatalog.rawHidden(ctx, type);
        String text = search == null ? "" : search.trim();
        if (favorites) {
            Pattern pattern = Pattern.compile("(?<![0-9])" + year + "(?![0-9])");
            for (MediaItem item : VodCatalog.favorites(ctx, type)) {
                if (!hidden.contains(item.categoryId) && pattern.matcher(item.title).find()
                        && item.title.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) result.items.add(item);
            }
            return result;
        }
        ArrayList<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder("type = ? AND year = ?");
        args.add(type);
        args.add(String.valueOf(year));
        if (!categoryId.isEmpty()) { where.append(" AND category_id = ?"); args.add(categoryId); }
        for (String id : hidden) { where.append(" AND category_id != ?"); args.add(id); }
        if (!text.isEmpty()) {
            where.append(" AND title LIKE ? ESCAPE '\\'");
            args.add("%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        }
        // Chunks of 1,000 up to one more than the limit, which tells that more matches exist.
        while (result.items.size() <= LIMIT && !cancelled.getAsBoolean()) {
            int want = Math.min(1000, LIMIT + 1 - result.items.size());
            try (Cursor rows = LibrarySync.open(ctx).query("items", new String[] {"id", "title", "subtitle", "image", "category_id"},
                    where.toString(), args.toArray(new String[0]), null, null, "position", result.items.size() + "," + want)) {
                while (rows.moveToNext()) {
                    String id = rows.getString(0);
                    result.items.add(new MediaItem(id, "series".equals(type) ? "" : id, type, rows.getString(1),
                            rows.getString(2), rows.getString(3), rows.getString(4)));
                }
                if (rows.getCount() < want) break;
            }
        }
        result.limited = result.items.size() > LIMIT;
        if (result.limited) result.items.remove(LIMIT);
        return result;
    }
}
