/*
 * Hosts search as nav entry 4, creating and building its FavoritesScreen once the bar and
 * contentRoot exist.
 */
package tv.dorsavik.iptv;

import core.ScreenHost;

import android.os.Bundle;

/** Search (extras media_type, query) in one FavoritesScreen. */
public class BrowseActivity extends ScreenHost {
    @Override protected int navIndex() { return 4; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new FavoritesScreen(this);
        screen.build();
    }
}
