package tv.dorsavik.iptv;

import catalog.LibrarySync;
import core.MediaItem;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

/** Once a PIN is set in Settings, categories named as adult content (adult, xxx, 18+) are locked. */
public final class ParentalControl {
    private static String pin(Context ctx) {
        return ctx.getSharedPreferences("app_settings", 0).getString("parental_pin", "");
    }

    private static boolean adult(String name) {
        String value = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return value.contains("adult") || value.contains("xxx") || value.contains("18+");
    }

    /** False when the category is not locked; else asks for the PIN (true) and runs then once it is right. */
    public static boolean openCategory(Activity activity, String type, String id, String name, Runnable then) {
        String pin = pin(activity);
        if (pin.isEmpty() || !adult(name)) return false;
        EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setContentDescription("PIN");
        new CinemaDialog(activity).setTitle("Enter PIN").setMessage(name + " is locked.").setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Open", (dialog, which) -> {
                    if (pin.equals(input.getText().toString().trim())) then.run();
                    else Toast.makeText(activity, "Wrong PIN", Toast.LENGTH_SHORT).show();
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
