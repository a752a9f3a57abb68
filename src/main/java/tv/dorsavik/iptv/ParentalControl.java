package tv.dorsavik.iptv;

import catalog.LibrarySync;
import core.MediaItem;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Once a PIN is set in Settings, categories named as adult content (adult, xxx, 18+) are locked:
 * their items stay out of the catalog's lists until the right PIN opens them for that screen.
 */
public final class ParentalControl {
    /** Per screen, the "type:id" of the categories its PIN entry opened. */
    private static final Map<Context, Set<String>> UNLOCKED = Collections.synchronizedMap(new WeakHashMap<>());

    private static String pin(Context ctx) {
        return ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getString("parental_pin", "");
    }

    private static boolean adult(String name) {
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return value.contains("adult") || value.contains("xxx") || value.contains("18+");
    }

    private static boolean unlocked(Context ctx, String type, String id) {
        Set<String> open = UNLOCKED.get(ctx);
        return open != null && open.contains(type + ":" + id);
    }

    /** The ids of the type's locked categories that this screen has not opened. */
    public static HashSet<String> locked(Context ctx, String type) {
        HashSet<String> ids = new HashSet<>();
        if (pin(ctx).isEmpty()) return ids;
        try (Cursor rows = LibrarySync.open(ctx).rawQuery("SELECT id, name FROM categories WHERE type = ?",
                new String[] {type})) {
            while (rows.moveToNext()) {
                if (adult(rows.getString(1)) && !unlocked(ctx, type, rows.getString(0))) ids.add(rows.getString(0));
            }
        }
        return ids;
    }

    /** False when the category is not locked; else asks for the PIN (true) and runs then once it is right. */
    public static boolean openCategory(Activity activity, String type, String id, String name, Runnable then) {
        String pin = pin(activity);
        if (pin.isEmpty() || !adult(name) || unlocked(activity, type, id)) return false;
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setContentDescription("PIN");
        new CinemaDialog(activity).setTitle("Enter PIN").setMessage(name + " is locked.").setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Open", (dialog, which) -> {
                    if (pin.equals(input.getText().toString().trim())) {
                        UNLOCKED.computeIfAbsent(activity, screen -> ConcurrentHashMap.newKeySet()).add(type + ":" + id);
                        then.run();
                    } else Toast.makeText(activity, "Wrong PIN", Toast.LENGTH_SHORT).show();
                }).show();
        return true;
    }

    /** Items of a locked category stay off the screensaver. */
    public static boolean hideOnScreensaver(Context ctx, MediaItem item) {
        if (pin(ctx).isEmpty() || item.categoryId == null || item.categoryId.isEmpty()) return false;
        try (Cursor rows = LibrarySync.open(ctx).rawQuery("SELECT name FROM categories WHERE type = ? AND id = ?",
                new String[] {item.type, item.categoryId})) {
            return rows.moveToFirst() && adult(rows.getString(0));
        }
    }
}
