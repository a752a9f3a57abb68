package tv.dorsavik.iptv;

import core.ScreenHost;

import android.os.Bundle;

/** Favorites (or, with continue_watching, the history) in one FavoritesScreen. */
public class MyListActivity extends ScreenHost {
    @Override protected int navIndex() { return 5; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new FavoritesScreen(this);
        screen.build();
    }
}
