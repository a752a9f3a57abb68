/*
 * Finds categories whose trimmed, lower-cased name is favorites or favourites, reads up to 1000
 * visible items of each through VodCatalog.page, and adds each item not yet recorded in the
 * per-profile auto_favorites store, recording its key as it goes.
 */
package tv.dorsavik.iptv;

import catalog.LibrarySync;
import core.MediaItem;
import core.Prefs;
import core.VodCatalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Items of the provider's own "Favorites"/"Favourites" categories become favorites, each once: the
 * keys already imported are kept, so one the user removed stays removed.
 */
public final class AutoFavorite {
    public static void importExisting(Context ctx) {
        // Without an active account nothing is imported.
        if (Prefs.active(ctx) == null) return;
        ArrayList<String[]> categories = new ArrayList<>();
        try (Cursor rows = LibrarySync.open(ctx).query("categories", new String[] {"type", "id"},
                "lower(trim(name)) IN (?, ?)", new String[] {"favorites", "favourites"}, null, null, "position")) {
            while (rows.moveToNext()) categories.add(new String[] {rows.getString(0), rows.getString(1)});
        }
        SharedPreferences imported = Prefs.forProfile(ctx, "auto_favorites", Prefs.profileKey(ctx));
        SharedPreferences.Editor edit = imported.edit();
        for (String[] category : categories) {
            // page drops hidden and locked categories, so their items are not imported; the empty
            // search adds no title filter.
            for (MediaItem item : VodCatalog.page(ctx, category[0], category[1], "", 1000, 0)) {
                String key = VodCatalog.favoriteKey(item);
                // A recorded key is skipped even after the user removed that favorite, so it stays
                // removed.
                if (imported.contains(key)) continue;
                VodCatalog.setFavorite(ctx, item, true);
                edit.putBoolean(key, true);
            }
        }
        // One apply saves every key recorded in this run.
        edit.apply();
    }
}
