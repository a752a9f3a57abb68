package core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saved playlist accounts live in the SharedPreferences "accounts": "playlists" holds a JSON array
 * of {key, server, username, password}, "active" the key of the one in use.
 */
public final class Prefs {
    public static SharedPreferences accounts(Context ctx) {
        return ctx.getSharedPreferences("accounts", Context.MODE_PRIVATE);
    }

    public static JSONArray playlists(Context ctx) {
        try {
            return new JSONArray(accounts(ctx).getString("playlists", "[]"));
        } catch (Exception broken) {
            return new JSONArray();
        }
    }

    /** The active account, or null when none is saved. */
    public static JSONObject active(Context ctx) {
        String key = profileKey(ctx);
        JSONArray list = playlists(ctx);
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.optJSONObject(i);
            if (account != null && key.equals(account.optString("key"))) return account;
        }
        return null;
    }

    public static String profileKey(Context ctx) {
        return accounts(ctx).getString("active", "");
    }

    /** The SharedPreferences name, kept apart for the playlist with this key. */
    public static SharedPreferences forProfile(Context ctx, String name, String key) {
        return ctx.getSharedPreferences(key.isEmpty() ? name : name + "_" + safe(key), Context.MODE_PRIVATE);
    }

    /** The key turned into a string that is safe in a file name. */
    public static String safe(String key) {
        return key.replaceAll("[^A-Za-z0-9]", "_");
    }
}
