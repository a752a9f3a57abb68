package tv.dorsavik.iptv;

import common.ThemedActivity;

/** The Recordings screen (nav); rebuilt on each return, which also runs the cleanup after watching. */
public class RecordingsActivity extends ThemedActivity {
    @Override
    protected void onResume() {
        super.onResume();
        DvrUi.render(this);
    }
}
