/*
 * Downloads the active playlist's live, movie and series categories and streams through
 * XtreamApiClient and writes them into a per-playlist SQLite file. refresh checks its guards and
 * starts a single worker thread. run walks the three types in order, and store replaces one type's
 * rows inside one transaction. Progress goes to the playlist's preferences after each step, and a
 * thread interrupt or a failed commit ends the run as "stopped". Opened databases stay in a static
 * map keyed by file path, shared with readers.
 */
package catalog;

import core.Prefs;
import core.XtreamApiClient;
import tv.dorsavik.iptv.ImportRecovery;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Imports the active playlist's categories and streams into its SQLite catalog on the thread kept
 * in ImportThread.worker. The phase, state ("running", "done", "failed", "stopped") and counts go into the
 * playlist's "import_progress" preferences.
 */
public final class LibrarySync {
    /**
     * These three arrays run in parallel: index t gives the type stored in rows, its phase label
     * and its stream action. The category action is built from the type as "get_" + type +
     * "_categories".
     */
    private static final String[] TYPES = {"live", "vod", "series"};
    private static final String[] LABELS = {"Live TV", "Movies", "Series"};
    private static final String[] STREAMS = {"get_live_streams", "get_vod_streams", "get_series"};
    private static final HashMap<String, SQLiteDatabase> OPEN = new HashMap<>();
    /**
     * Matches a year from 1900 to 2099 that has no digit on either side, so "Heat 1995" gives 1995
     * but "Room 12019" gives nothing.
     */
    private static final Pattern YEAR = Pattern.compile("(?<![0-9])(19[0-9]{2}|20[0-9]{2})(?![0-9])");

    /**
     * Prefs.safe turns each character outside A–Z, a–z and 0–9 into an underscore, so the key
     * "a.b" maps to catalog_a_b.db.
     */
    public static File file(Context ctx, String key) {
        return ctx.getDatabasePath("catalog_" + Prefs.safe(key) + ".db");
    }

    /** The active playlist's catalog, opened once and shared by every thread. */
    public static synchronized SQLiteDatabase open(Context ctx) {
        File path = file(ctx, Prefs.profileKey(ctx));
        SQLiteDatabase db = OPEN.get(path.getPath());
        // A handle that was closed elsewhere is replaced by a fresh open under the same path.
        if (db != null && db.isOpen()) return db;
        path.getParentFile().mkdirs();
        db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Write-ahead logging lets readers query the old rows while the import's transaction is
        // writing.
        db.enableWriteAheadLogging();
        OPEN.put(path.getPath(), db);
        // Both tables are created on each fresh open. IF NOT EXISTS keeps an existing file's rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS categories (type TEXT, id TEXT, name TEXT, position INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS items (type TEXT, id TEXT, title TEXT, subtitle TEXT,"
                + " image TEXT, category_id TEXT, year INTEGER, position INTEGER)");
        return db;
    }

    /** Closes and deletes a playlist's catalog. */
    public static synchronized void drop(Context ctx, String key) {
        // The handle is removed from the map first, so a later open creates a new file instead of
        // reusing the closed one.
        SQLiteDatabase db = OPEN.remove(file(ctx, key).getPath());
        if (db != null) db.close();
        SQLiteDatabase.deleteDatabase(file(ctx, key));
    }

    public static SharedPreferences progress(Context ctx) {
        return Prefs.forProfile(ctx, "import_progress", Prefs.profileKey(ctx));
    }

    /**
     * Starts the import unless it runs already, or, without force, once it has finished. A playlist
     * made active while another one's import runs is imported when that ends.
     */
    public static synchronized void refresh(Context ctx, boolean force) {
        Context app = ctx.getApplicationContext();
        XtreamApiClient client = XtreamApiClient.from(app);
        // With no usable client nothing starts. A running import also blocks a second one, which
        // is why a playlist switched to mid-import waits for the worker's own follow-up refresh.
        if (client == null || ImportThread.running(app)) return;
        SharedPreferences progress = progress(app);
        // A missing "state" reads as "", so a playlist never imported proceeds without force.
        if (!force && "done".equals(progress.getString("state", ""))) return;
        // commit writes synchronously, so "running" is on disk before the thread exists.
        progress.edit().putString("state", "running").putString("phase", "Connecting").commit();
        // The database and progress are bound to the playlist active now. The worker keeps them
        // even if the active key changes meanwhile.
        SQLiteDatabase db = open(app);
        String key = Prefs.profileKey(app);
        Thread worker = new Thread(() -> {
            run(db, client, progress);
            // The class lock is the one refresh holds. worker is cleared before the call because
            // running() would otherwise still see this live thread and refuse the next playlist's
            // import.
            synchronized (LibrarySync.class) {
                ImportThread.worker = null;
                if (!key.equals(Prefs.profileKey(app))) refresh(app, false);
            }
        }, "LibrarySync");
        // worker is set while the lock is still held, so no other refresh can slip in before
        // running() reports true.
        ImportThread.worker = worker;
        worker.start();
    }

    private static void run(SQLiteDatabase db, XtreamApiClient client, SharedPreferences progress) {
        try {
            for (int t = 0; t < TYPES.length; t++) {
                save(progress.edit().putString("phase", LABELS[t] + " categories"));
                JSONArray categories = client.list("get_" + TYPES[t] + "_categories", null, null);
                stopIfAsked();
                save(progress.edit().putString("phase", LABELS[t]));
                JSONArray streams = client.list(STREAMS[t], null, null);
                stopIfAsked();
                int count = store(db, TYPES[t], categories, streams);
                // Stores the row count under the type's own key, "live", "vod" or "series".
                save(progress.edit().putInt(TYPES[t], count));
            }
            save(progress.edit().putString("state", "done").putString("phase", "Done")
                    .putLong("finished", System.currentTimeMillis()));
        } catch (InterruptedException stopped) {
            progress.edit().putString("state", "stopped").commit();
        } catch (Exception error) {
            // A null message is stored as the text "null" by String.valueOf.
            ImportRecovery.logFailure(error, progress);
            progress.edit().putString("state", "failed").putString("error", String.valueOf(error.getMessage())).commit();
        }
    }

    /** commit() returns false, the interrupt flag cleared, when a stop came while it waited for the disk. */
    private static void save(SharedPreferences.Editor edit) throws InterruptedException {
        if (!edit.commit()) throw new InterruptedException();
    }

    private static void stopIfAsked() throws InterruptedException {
        // isInterrupted leaves the flag set, unlike Thread.interrupted.
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
    }

    /** Replaces the type's rows in one transaction, so a stopped import leaves the old ones. */
    private static int store(SQLiteDatabase db, String type, JSONArray categories, JSONArray streams)
            throws InterruptedException {
        // Maps category_id to category_name so each stream row can carry its category name as
        // subtitle. A repeated id keeps the later name.
        JSONObject names = new JSONObject();
        db.beginTransaction();
        try {
            // The deletes share the transaction with the inserts. If an exception or stop comes
            // before setTransactionSuccessful, endTransaction rolls both back.
            db.delete("categories", "type = ?", new String[] {type});
            db.delete("items", "type = ?", new String[] {type});
            for (int i = 0; i < categories.length(); i++) {
                JSONObject category = categories.optJSONObject(i);
                if (category == null) continue;
                ContentValues row = new ContentValues();
                row.put("type", type);
                row.put("id", category.optString("category_id"));
                row.put("name", category.optString("category_name"));
                // position keeps the server's order. Skipped entries leave gaps in it.
                row.put("position", i);
                db.insert("categories", null, row);
                try { names.put(category.optString("category_id"), category.optString("category_name")); } catch (Exception ignored) {}
            }
            int count = 0;
            for (int i = 0; i < streams.length(); i++) {
                // The stop check runs at i = 0, 200, 400 and so on, not on every row.
                if (i % 200 == 0) stopIfAsked();
                JSONObject stream = streams.optJSONObject(i);
                if (stream == null) continue;
                String title = stream.optString("name");
                ContentValues row = new ContentValues();
                row.put("type", type);
                // Series rows are keyed by series_id, live and movie rows by stream_id.
                row.put("id", stream.optString("series".equals(type) ? "series_id" : "stream_id"));
                row.put("title", title);
                // An unknown category id gives an empty subtitle.
                row.put("subtitle", names.optString(stream.optString("category_id")));
                row.put("image", stream.optString("series".equals(type) ? "cover" : "stream_icon"));
                row.put("category_id", stream.optString("category_id"));
                // releaseDate, or year when releaseDate is absent, comes before the title, so its
                // year wins. For releaseDate "2014-05-01" and title "Film 1999" the row gets 2014.
                // With no match the column stays NULL.
                Matcher year = YEAR.matcher(stream.optString("releaseDate", stream.optString("year")) + " " + title);
                if (year.find()) row.put("year", Integer.parseInt(year.group(1)));
                row.put("position", i);
                db.insert("items", null, row);
                count++;
            }
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }
}
