package tv.dorsavik.iptv;

import core.ScreenHost;

import android.os.Bundle;

/** Favorites (or, with continue_watching, the history) in one FavoritesScreen. */
public class MyListActivity extends ScreenHost {
    private FavoritesScreen screen;

    @Override protected int navIndex() { return 5; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new FavoritesScreen(this);
        screen.build();
    }

    @Override protected void onResume() { super.onResume(); screen.resume(); }
    @Override protected void onPause() { screen.pause(); super.onPause(); }
    @Override protected void onDestroy() { screen.destroy(); super.onDestroy(); }
}
