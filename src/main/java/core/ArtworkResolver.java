/*
 * Collects candidate image urls: "backdrop_path" under the details' "info", read as an array or as
 * a single string, then the item's own image. add trims each url, skips blank ones and the literal
 * "null", and drops duplicates, so each url keeps its first position.
 */
package core;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Image urls for an item, best first: the details' backdrops, then the item's own image. */
public final class ArtworkResolver {
    public static ArrayList<String> resolve(MediaItem item, JSONObject details) {
        ArrayList<String> urls = new ArrayList<>();
        JSONObject info = details == null ? null : details.optJSONObject("info");
        if (info != null) {
            JSONArray backdrops = info.optJSONArray("backdrop_path");
            // optJSONArray gives null when backdrop_path is a plain string, and the else branch
            // then reads it as one url.
            if (backdrops != null) for (int i = 0; i < backdrops.length(); i++) add(urls, backdrops.optString(i));
            else add(urls, info.optString("backdrop_path"));
        }
        if (item != null) add(urls, item.image);
        return urls;
    }

    private static void add(ArrayList<String> urls, String url) {
        // The "null" test uses the untrimmed text, while the duplicate test and the stored value
        // use the trimmed one.
        if (url != null && !url.trim().isEmpty() && !"null".equals(url) && !urls.contains(url.trim())) urls.add(url.trim());
    }
}
