package tv.dorsavik.iptv;

import android.widget.TextView;

/** The app ships one language, so a label is shown as written. */
public final class Translation {
    public static void setText(TextView view, String text) { view.setText(text); }
}
