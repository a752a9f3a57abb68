package tv.dorsavik.iptv;

import core.ScreenHost;

import android.os.Bundle;

/** Search (extras media_type, query) in one FavoritesScreen. */
public class BrowseActivity extends ScreenHost {
    private FavoritesScreen screen;

    @Override protected int navIndex() { return 4; }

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
