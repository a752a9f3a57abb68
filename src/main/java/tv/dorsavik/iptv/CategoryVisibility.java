package tv.dorsavik.iptv;

import catalog.Category;
import catalog.LibrarySync;
import common.Dimens;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/** The provider's categories of a type with their item counts, and the look of category lists. */
public final class CategoryVisibility {
    /** In the provider's order; categories in hidden are left out. */
    public static ArrayList<Category> categoryNames(Context ctx, String type, Set<String> hidden) {
        SQLiteDatabase db = LibrarySync.open(ctx);
        HashMap<String, Integer> counts = new HashMap<>();
        try (Cursor rows = db.rawQuery("SELECT category_id, COUNT(*) FROM items WHERE type = ? GROUP BY category_id",
                new String[] {type})) {
            while (rows.moveToNext()) counts.put(rows.getString(0), rows.getInt(1));
        }
        ArrayList<Category> found = new ArrayList<>();
        try (Cursor rows = db.rawQuery("SELECT id, name FROM categories WHERE type = ? ORDER BY position",
                new String[] {type})) {
            while (rows.moveToNext()) {
                String id = rows.getString(0);
                if (!hidden.contains(id)) found.add(new Category(id, rows.getString(1), counts.getOrDefault(id, 0)));
            }
        }
        return found;
    }

    /** The app's look: a rounded dark panel; the selected row gets a yellow 1 px outline. */
    public static void styleList(ListView list) {
        list.setBackground(SectionFrame.box(list, 0xff0b1c2d, 0xff173c52, 9));
        list.setSelector(SectionFrame.box(list, 0x26ffd600, 0xffffd600, 6));
        list.setVerticalScrollBarEnabled(false);
        int pad = Dimens.dp(list.getContext(), 6);
        list.setPadding(pad, pad, pad, pad);
    }
}
