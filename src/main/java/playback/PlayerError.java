package playback;

/** Why a player stopped: the MediaPlayer's what and extra codes, or the exception that ended it. */
public final class PlayerError {
    public final int what, extra;
    public final String message;

    public PlayerError(int what, int extra, String message) {
        this.what = what;
        this.extra = extra;
        this.message = message;
    }
}
