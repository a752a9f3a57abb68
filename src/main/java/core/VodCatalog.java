/*
 * Reads the imported items table and keeps per-profile favorites and hidden categories in
 * preference stores. page and searchAll build a WHERE clause from visible and matching; each
 * appends its bound values to the shared args list in the same order as its placeholders, and
 * query then turns the rows into MediaItems. Favorites are JSON strings keyed by type and id,
 * stamped with an added time that orders them. demoArtwork makes solid-colour placeholder bitmaps.
 */
package core;

import catalog.LibrarySync;
import tv.dorsavik.iptv.ParentalControl;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/** Reads the imported catalog, the favorites and the hidden categories of the active playlist. */
public final class VodCatalog {
    private static final String[] TYPES = {"live", "vod", "series"};

    /** One page of a type's items in catalog order; hidden and locked categories never show. */
    public static ArrayList<MediaItem> page(Context ctx, String type, String categoryId, String search,
            int limit, int offset) {
        // Placeholders are bound in order: visible's values first, then the category, then the
        // search pattern.
        ArrayList<String> args = new ArrayList<>();
        String where = visible(ctx, type, args);
        // A null or empty categoryId means every visible category of the type.
        if (categoryId != null && !categoryId.isEmpty()) {
            where += " AND category_id = ?";
            args.add(categoryId);
        }
        return query(ctx, where + matching(search, args), "position", args, limit, offset);
    }

    /** Items of all three types whose titles contain the search, channels first. */
    public static ArrayList<MediaItem> searchAll(Context ctx, String search, int limit, int offset) {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder("(");
        // where.length() > 1 puts OR before all but the first type; with no hidden categories this
        // gives "((type = ?) OR (type = ?) OR (type = ?))" with args live, vod, series.
        for (String type : TYPES) where.append(where.length() > 1 ? " OR " : "").append('(').append(visible(ctx, type, args)).append(')');
        // The CASE sorts live before vod before series, then catalog position within each type.
        return query(ctx, where + ")" + matching(search, args),
                "CASE type WHEN 'live' THEN 0 WHEN 'vod' THEN 1 ELSE 2 END, position", args, limit, offset);
    }

    /** The condition for a type's items outside hidden and locked categories; its values go into args. */
    public static String visible(Context ctx, String type, ArrayList<String> args) {
        args.add(type);
        // rawHidden returns a new set, so adding the locked categories leaves the stored set
        // untouched.
        HashSet<String> hidden = rawHidden(ctx, type);
        hidden.addAll(ParentalControl.locked(ctx, type));
        // With nothing hidden or locked only the type placeholder is used.
        if (hidden.isEmpty()) return "type = ?";
        args.addAll(hidden);
        // Example: two hidden ids give "type = ? AND category_id NOT IN (?,?)" with args type,
        // then both ids in set order.
        return "type = ? AND category_id NOT IN (" + String.join(",", Collections.nCopies(hidden.size(), "?")) + ")";
    }

    public static String matching(String search, ArrayList<String> args) {
        // A null or blank search adds neither a condition nor an arg.
        if (search == null || search.trim().isEmpty()) return "";
        // Backslash is escaped first so the backslashes added for % and _ are not doubled;
        // "50%_off" becomes "%50\%\_off%", a contains match on the literal text.
        args.add("%" + search.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%");
        return " AND title LIKE ? ESCAPE '\\'";
    }

    public static ArrayList<MediaItem> query(Context ctx, String where, String order, ArrayList<String> args,
            int limit, int offset) {
        ArrayList<MediaItem> items = new ArrayList<>();
        try (Cursor rows = LibrarySync.open(ctx).query("items",
                new String[] {"id", "type", "title", "subtitle", "image", "category_id"}, where,
                args.toArray(new String[0]), null, null, order, offset + "," + limit)) {
            while (rows.moveToNext()) {
                String type = rows.getString(1);
                // Series rows get an empty streamId, which marks them as shows that openItem
                // expands into episodes; other types reuse the id as streamId.
                items.add(new MediaItem(rows.getString(0), "series".equals(type) ? "" : rows.getString(0), type,
                        rows.getString(2), rows.getString(3), rows.getString(4), rows.getString(5)));
            }
        }
        return items;
    }

    public static SharedPreferences favoritesStore(Context ctx) {
        return Prefs.forProfile(ctx, "sample_favorites", Prefs.profileKey(ctx));
    }

    public static String favoriteKey(MediaItem item) {
        // Example: "vod:123"; the type prefix keeps equal ids of different types apart.
        return item.type + ":" + item.id;
    }

    /** The type's favorites in the order they were added. */
    public static ArrayList<MediaItem> favorites(Context ctx, String type) {
        ArrayList<JSONObject> found = new ArrayList<>();
        // Every stored value is parsed as JSON; values that fail to parse are skipped.
        for (Map.Entry<String, ?> entry : favoritesStore(ctx).getAll().entrySet()) {
            try {
                JSONObject value = new JSONObject(String.valueOf(entry.getValue()));
                if (type.equals(value.optString("type"))) found.add(value);
            } catch (Exception ignored) {}
        }
        // Ascending by added; a value without added counts as 0 and sorts first.
        found.sort((a, b) -> Long.compare(a.optLong("added"), b.optLong("added")));
        ArrayList<MediaItem> items = new ArrayList<>();
        for (JSONObject value : found) items.add(MediaItem.from(value));
        return items;
    }

    public static boolean isFavorite(Context ctx, MediaItem item) {
        // Presence of the key alone decides; the stored value is not read.
        return favoritesStore(ctx).contains(favoriteKey(item));
    }

    public static void setFavorite(Context ctx, MediaItem item, boolean favorite) {
        SharedPreferences.Editor edit = favoritesStore(ctx).edit();
        if (!favorite) edit.remove(favoriteKey(item));
        else {
            JSONObject value = item.toJson();
            // The added stamp orders favorites; setting an existing favorite again replaces its
            // value and moves it to the end.
            try { value.put("added", System.currentTimeMillis()); } catch (Exception ignored) {}
            edit.putString(favoriteKey(item), value.toString());
        }
        // apply writes in the background while the change is visible to later reads at once.
        edit.apply();
    }

    /** The stored set of hidden category ids of a type; a copy that may be edited and saved back. */
    public static HashSet<String> rawHidden(Context ctx, String type) {
        // The stored set is copied into a new HashSet, and an absent type gives an empty one.
        return new HashSet<>(hiddenStore(ctx).getStringSet(type, new HashSet<>()));
    }

    public static SharedPreferences hiddenStore(Context ctx) {
        return Prefs.forProfile(ctx, "hidden_categories", Prefs.profileKey(ctx));
    }

    /** A plain placeholder for demo:// artwork, its colour taken from the url. */
    public static Bitmap demoArtwork(Context ctx, String url, boolean large) {
        // 640×360 or 160×90, both 16:9.
        Bitmap bitmap = Bitmap.createBitmap(large ? 640 : 160, large ? 360 : 90, Bitmap.Config.ARGB_8888);
        // Math.abs turns a negative remainder into a hue from 0 to 359, so the same url always
        // gets the same colour.
        float[] hsv = {Math.abs(url.hashCode() % 360), 0.45f, 0.55f};
        bitmap.eraseColor(Color.HSVToColor(hsv));
        return bitmap;
    }
}
