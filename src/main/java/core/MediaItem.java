/*
 * Carries the seven string fields of one catalog entry. toJson and from use the same key names, so
 * an item survives a round trip. from uses optString, so a missing key comes back as "".
 */
package core;

import org.json.JSONObject;

/** One channel, movie, series or episode. Episodes are series items whose streamId is the episode. */
public final class MediaItem {
    public final String id, streamId, type, title, subtitle, image, categoryId;

    public MediaItem(String id, String streamId, String type, String title, String subtitle,
            String image, String categoryId) {
        this.id = id;
        this.streamId = streamId;
        this.type = type;
        this.title = title;
        this.subtitle = subtitle;
        this.image = image;
        this.categoryId = categoryId;
    }

    public JSONObject toJson() {
        JSONObject value = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null field comes back through from as
            // "".
            value.put("id", id).put("streamId", streamId).put("type", type).put("title", title)
                    .put("subtitle", subtitle).put("image", image).put("categoryId", categoryId);
        } catch (Exception ignored) {}
        return value;
    }

    public static MediaItem from(JSONObject value) {
        return new MediaItem(value.optString("id"), value.optString("streamId"), value.optString("type"),
                value.optString("title"), value.optString("subtitle"), value.optString("image"),
                value.optString("categoryId"));
    }
}
