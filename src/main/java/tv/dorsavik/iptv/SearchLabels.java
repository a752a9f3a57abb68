package tv.dorsavik.iptv;

import android.widget.EditText;
import android.widget.TextView;

/** The search screen's prompts and hints, per tab (0 all, 1 live, 2 movies, 3 series). */
public final class SearchLabels {
    private static final String[] NAMES = {"movies, series and channels", "live TV", "movies", "series"};
    private static final String[] TABS = {"", "Live TV", "Movies", "Series"};

    /** While typing: "Searching…", or the tab's prompt once the text is empty. */
    public static void typing(CharSequence text, TextView empty, TextView title) {
        boolean blank = text.toString().trim().isEmpty();
        empty.setText(blank ? (empty.getTag() instanceof String ? (String) empty.getTag() : label(0)) : "Searching\u2026");
        title.setText("Search your library");
    }

    /** A new search on the tab: its hint, title and, for an empty query, its prompt. */
    public static void reset(int tab, EditText input, TextView title, TextView empty) {
        input.setHint("Search " + (tab == 0 ? NAMES[0] : TABS[tab]));
        title.setText("Search your library");
        empty.setTag(label(tab));
        if (input.getText().toString().trim().isEmpty()) empty.setText(label(tab));
    }

    /** The prompt shown for an empty query. */
    public static String label(int tab) {
        return "Type to search " + NAMES[tab];
    }
}
