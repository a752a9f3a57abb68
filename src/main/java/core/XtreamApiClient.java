/*
 * Holds one account's normalised server address and credentials and builds player_api.php requests
 * and stream urls from them. call and list both go through get, a blocking HTTP GET that returns
 * the body as text; call needs a JSON object, while list turns any non-array answer into an empty
 * array. Both report failures, including non-JSON answers, as IOException, and since they block on
 * the network the callers in this document run them on their own threads.
 */
package core;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** Speaks the Xtream player API of the active playlist account. */
public final class XtreamApiClient {
    public final String server, username, password;
    /**
     * Sent with every API request; stream urls are built here but fetched elsewhere.
     */
    public final String userAgent = "Dorsavik/1.0 (Android)";

    public XtreamApiClient(String server, String username, String password) {
        String base = server.trim();
        if (!base.contains("://")) base = "http://" + base;
        while (base.endsWith("/")) base = base.substring(0, base.length() - 1);
        // With no trailing slash, the paths appended with "/" never double it.
        this.server = base;
        // The username is trimmed but the password kept as typed.
        this.username = username.trim();
        this.password = password;
    }

    /** The active account's client, or null without an account. */
    public static XtreamApiClient from(Context ctx) {
        JSONObject account = Prefs.active(ctx);
        // Missing fields become empty strings through optString.
        return account == null ? null : new XtreamApiClient(account.optString("server"),
                account.optString("username"), account.optString("password"));
    }

    /** The JSON object that player_api.php answers; action and param may be null. */
    public JSONObject call(String action, String param, String id) throws IOException {
        try {
            // A body that is not a JSON object becomes an IOException, so callers catch one
            // exception type for network and format failures.
            return new JSONObject(get(action, param, id));
        } catch (org.json.JSONException error) {
            throw new IOException("The server did not answer with JSON", error);
        }
    }

    /** The JSON array that a list action answers; an object or empty answer is an empty list. */
    public JSONArray list(String action, String param, String id) throws IOException {
        // Trimmed so leading whitespace does not hide the opening bracket.
        String body = get(action, param, id).trim();
        try {
            // An object answer or an empty body yields an empty array instead of an error.
            return body.startsWith("[") ? new JSONArray(body) : new JSONArray();
        } catch (org.json.JSONException error) {
            throw new IOException("The server did not answer with JSON", error);
        }
    }

    private String get(String action, String param, String id) throws IOException {
        // Uri.Builder percent-encodes each query value, credentials included.
        Uri.Builder url = Uri.parse(server + "/player_api.php").buildUpon()
                .appendQueryParameter("username", username).appendQueryParameter("password", password);
        if (action != null) url.appendQueryParameter("action", action);
        // The extra parameter is added only when both its name and value are given.
        if (param != null && id != null) url.appendQueryParameter(param, id);
        HttpURLConnection connection = (HttpURLConnection) new URL(url.build().toString()).openConnection();
        // Ten seconds to connect and thirty between reads; exceeding either throws an IOException.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", userAgent);
        // getInputStream throws for HTTP error statuses, so those answers surface as IOException
        // too.
        try (InputStream input = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
            // The body is decoded as UTF-8 whatever the response headers say.
            return out.toString("UTF-8");
        } finally {
            // Runs on success and failure alike.
            connection.disconnect();
        }
    }

    /** Live and movie urls name the stream id; an episode's names its own id. */
    public String streamUrl(String type, String id, String streamId) {
        // Credentials are put in the path as given, without encoding.
        String path = username + "/" + password + "/";
        // Example: type live, id "7" and empty streamId give server + "/live/user/pass/7.ts".
        if ("live".equals(type)) return server + "/live/" + path + (empty(streamId) ? id : streamId) + ".ts";
        // A series entry without streamId, the show itself, has no url and returns null.
        if ("series".equals(type)) return empty(streamId) ? null : server + "/series/" + path + streamId + ".mp4";
        // Any other type uses id and ignores streamId.
        return server + "/movie/" + path + id + ".mp4";
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
