/*
 * Callbacks for preview playback: rendering started, or a PlayerError.
 */
package playback;

public interface PreviewListener {
    void onRendered();
    void onError(PlayerError error);
}
