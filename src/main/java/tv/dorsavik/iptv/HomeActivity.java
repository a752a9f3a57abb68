/*
 * Hosts the home panel and the Live TV, Movies and Series sections in one activity. navigate
 * clears contentRoot, builds the chosen section and then re-attaches the header's entries. The
 * home panel mirrors LibrarySync's progress preferences. The activity listens to those preferences
 * only between onResume and onPause and rebuilds the panel on each change while Home shows. Key
 * and touch events feed the screensaver, the startup favourite preview runs only on Home while the
 * activity is resumed, and Back from any other section returns Home. An intent's "section" extra
 * picks the first section or switches to a later one.
 */
package tv.dorsavik.iptv;

import catalog.ImportThread;
import catalog.LibrarySync;
import core.Prefs;
import core.ScreenHost;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/** The launcher: the home panel (account and library state), Live TV, Movies and Series. */
public class HomeActivity extends ScreenHost implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Holds "home" or another section name; navIndex gives -1 when the name is not in SECTIONS.
     */
    public String section = "home";
    public GridView browseGrid;
    private LinearLayout panel;
    /**
     * Is non-null only while resumed, and the change listener treats null as paused.
     */
    private SharedPreferences progress;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // A library refresh is started only when an account is active.
        if (Prefs.active(this) != null) LibrarySync.refresh(this, false);
        String requested = getIntent().getStringExtra("section");
        navigate(requested == null ? "home" : requested);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the intent makes later getIntent calls see this request; an intent without
        // "section" keeps the current screen.
        setIntent(intent);
        String requested = intent.getStringExtra("section");
        if (requested != null) navigate(requested);
    }

    @Override protected int navIndex() { return Arrays.asList(SECTIONS).indexOf(section); }

    @Override
    protected void go(int index) {
        // Indexes past SECTIONS belong to ScreenHost's own entries.
        if (index < SECTIONS.length) navigate(SECTIONS[index]);
        else super.go(index);
    }

    public void navigate(String section) {
        // The preview stops and the references to the old section's views are cleared before
        // anything is rebuilt, so nothing keeps pointing at removed views.
        stopHomePreview();
        this.section = section;
        tabFocus = null;
        browseGrid = null;
        panel = null;
        contentRoot.removeAllViews();
        header.setVisibility(View.VISIBLE);
        markNavigation();
        if (isHomeSection()) {
            showPanel();
            focusNavigation();
        } else if ("live".equals(section)) {
            LiveScreen screen = new LiveScreen(this);
            contentRoot.addView(screen, new FrameLayout.LayoutParams(-1, -1));
            LiveBackdrop.apply(screen);
            GuideFrames.apply(screen);
        } else {
            // Any section other than "home" or "live" goes to MediaBrowser.
            MediaBrowser.showIfRequested(this);
        }
        attachHeader();
    }

    /** The bar's account and update actions, built again when Home comes back from another screen. */
    private void attachHeader() {
        ArrayList<View> bar = navEntries();
        HomeHeader.attach(this, bar);
        chain(bar);
    }

    public boolean isHomeSection() { return "home".equals(section); }
    public boolean isHomePreviewPlaying() { return StartupFavorite.playing(this); }
    public void stopHomePreview() { StartupFavorite.cancel(this); }

    /** (Re)builds the home panel: the account, then the import's phase, failure or counts. */
    private void showPanel() {
        // The old panel's focus is noted before it is removed, because removing the panel drops
        // focus; the navigation bar gets it back afterwards.
        boolean focused = panel != null && panel.hasFocus();
        if (panel != null) contentRoot.removeView(panel);
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(20), dp(24), dp(20));
        CinemaDialog.panel(panel);
        JSONObject account = Prefs.active(this);
        SharedPreferences state = LibrarySync.progress(this);
        String status = state.getString("state", "");
        if (account == null) {
            line("Welcome", 22, true);
            line("Add a playlist to start: choose \u201c+  Add playlist\u201d at the top.", 15, false);
        } else {
            line(account.optString("username") + " @ " + account.optString("server"), 20, true);
            // Either a stored "running" state or a running ImportThread shows the loading lines.
            if ("running".equals(status) || ImportThread.running(this)) {
                line("Loading your library\u2026", 16, false);
                line(state.getString("phase", ""), 15, false);
                ImportRecovery.attach(panel);
            } else if ("failed".equals(status)) {
                line("Import failed", 16, false);
                line(state.getString("error", ""), 15, false);
            } else if ("done".equals(status)) {
                line(state.getInt("live", 0) + " channels", 16, false);
                line(state.getInt("vod", 0) + " movies", 16, false);
                line(state.getInt("series", 0) + " series", 16, false);
            } else {
                line("The library is not loaded.", 16, false);
            }
        }
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(dp(440), -2, Gravity.TOP | Gravity.LEFT);
        place.setMargins(dp(24), dp(16), 0, 0);
        // Index 0 places the panel first among contentRoot's children, so it is drawn beneath the
        // others.
        contentRoot.addView(panel, 0, place);
        if (focused) focusNavigation();
    }

    private void line(String text, int size, boolean bold) {
        TextView view = new TextView(this);
        Translation.setText(view, text);
        view.setTextSize(size);
        view.setTextColor(bold ? 0xFFFFFFFF : 0xFFD5DEE8);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        view.setPadding(0, dp(4), 0, dp(4));
        panel.addView(view);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key change in the progress preferences rebuilds the panel, but only while Home shows
        // and the activity is resumed.
        runOnUiThread(() -> { if (isHomeSection() && progress != null) showPanel(); });
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from another activity rebuilds the header's account and update entries.
        attachHeader();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on every resume pairs with the unregistering in onPause, so the listener is
        // never added twice.
        progress = LibrarySync.progress(this);
        progress.registerOnSharedPreferenceChangeListener(this);
        Screensaver.resume(this);
        if (isHomeSection()) {
            showPanel();
            StartupFavorite.start(this);
        }
    }

    @Override
    protected void onPause() {
        // onPause relies on onResume having set progress.
        progress.unregisterOnSharedPreferenceChangeListener(this);
        progress = null;
        Screensaver.stop(this);
        StartupFavorite.cancel(this);
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Screensaver.interaction(this);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Screensaver.interaction(this);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Only Home passes Back to the system; any other section goes back to Home.
        if (isHomeSection()) super.onBackPressed();
        else navigate("home");
    }
}
