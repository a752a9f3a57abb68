/*
 * Runs one remote-driven screen in three modes: search when built from BrowseActivity, and
 * favorites or continue-watching when built from MyListActivity, depending on an intent extra.
 * build() must run first because it creates every view that resume(), refresh(), filter() and
 * resetSearch() touch. Lists are loaded on a single worker thread and applied on the main thread,
 * and a shared revision counter lets stale results be dropped after a reset or pause. Selecting a
 * row fills the preview pane: artwork comes from an LruCache filled by a two-thread pool, live
 * channels start a delayed preview player, and movies and series go to the trailer helper.
 */
package tv.dorsavik.iptv;

import core.LiveEpgPanel;
import core.VodCatalog;
import core.XtreamApiClient;
import core.MediaItem;
import core.ArtworkResolver;
import core.LivePlayer;
import core.Prefs;
import core.ScreenHost;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import playback.PlayerError;
import playback.PreviewListener;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class FavoritesScreen {
    /**
     * Indexed by tab; index 0 is empty, and filter() and loadSearchPage() treat it as "all types"
     * (tab 0 skips the type test, and an empty source chooses searchAll).
     */
    private static final String[] TYPES = {"", "live", "vod", "series"};
    private final ScreenHost activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so a favorites load and the search pages run in submission order and never
     * overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ExecutorService images = Executors.newFixedThreadPool(2);
    /**
     * The cap is counted in bytes because sizeOf returns getByteCount: 20 * 1024 * 1024 =
     * 20,971,520, so a 1280 by 720 bitmap at four bytes per pixel (3,686,400 bytes) fits five
     * times before the least recently used entry is evicted.
     */
    private final LruCache<String, Bitmap> artwork = new LruCache<String, Bitmap>(20 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * URLs with a download in flight; setArtwork skips a URL found here, and the main-thread
     * callback removes it whether or not decoding succeeded.
     */
    private final HashSet<String> pending = new HashSet<>();
    /**
     * Favorites or history rows for every type; filter() copies the matching subset into visible,
     * which backs the adapter. In search mode, pages are appended to visible directly.
     */
    private final ArrayList<MediaItem> all = new ArrayList<>();
    private final ArrayList<MediaItem> visible = new ArrayList<>();
    /**
     * Slots for tabs that build() skips stay null, so loops over this array must check for null.
     */
    private final TextView[] tabs = new TextView[4];
    public TextView empty;
    private BaseAdapter adapter;
    private ListView list;
    private ImageView image; private SurfaceView video; private LinearLayout info;
    private HomeTrailer trailer;
    private ScrollView guideScroll; private LiveEpgPanel guide;
    public TextView title; private TextView detail, hint, remove;
    private EditText searchInput;
    private final boolean searchMode;
    private final boolean scopedSearch;
    private final boolean historyMode;
    private final String[] labels = {"All", "Live TV", "Movies", "Series"};
    private final Runnable searchDebounce = () -> resetSearch();
    /**
     * searchLoading blocks a second page request while one is running; searchMore turns false once
     * a page returns fewer than 60 rows.
     */
    private boolean searchLoading, searchMore;
    private int searchOffset;
    private int tab;
    private LivePlayer livePlayer;
    private final Runnable startVideo = () -> startLivePreview();
    private MediaItem selected;
    private boolean active, liveRendered;
    /**
     * Bumped by resume(), pause() and resetSearch(); background work captures the value and
     * discards its result if the value has changed by the time it reaches the main thread.
     */
    private int revision;

    public FavoritesScreen(BrowseActivity activity) {
        this.activity = activity;
        searchMode = true;
        historyMode = false;
        String requested = activity.getIntent().getStringExtra("media_type");
        // Maps the extra to a tab index, for example "vod" gives 2; a missing or unknown value
        // gives 0 (All).
        tab = "live".equals(requested) ? 1 : "vod".equals(requested) ? 2 : "series".equals(requested) ? 3 : 0;
        // A search opened for one type shows only that tab and searches only that type.
        scopedSearch = tab != 0;
    }

    public FavoritesScreen(MyListActivity activity) {
        this.activity = activity;
        searchMode = false;
        scopedSearch = false;
        historyMode = activity.getIntent().getBooleanExtra("continue_watching", false);
    }

    /**
     * Converts density-independent units to pixels, rounding; at density 2.0, dp(24) is 48.
     */
    private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private GradientDrawable shape(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    private TextView text(String value, int size, int color) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }
    private String category(MediaItem item) { return "live".equals(item.type) ? "Live TV" : "series".equals(item.type) ? "Series" : "Movie"; }

    public void build() {
        activity.header.setVisibility(View.VISIBLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(8), dp(24), dp(12));
        GradientDrawable panel = shape(0xFF091423, 12); panel.setStroke(dp(1), 0xFFFFD600);
        root.setBackground(panel);
        activity.contentRoot.addView(root, new FrameLayout.LayoutParams(-1, -1)); SectionFrame.panel(activity.contentRoot, root);

        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(52)));
        TextView heading = text(searchMode ? "Search" : (historyMode ? "Continue Watching" : "Favorites"), 23, Color.WHITE);
        heading.setTypeface(null, Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));

        for (int index = 0; index < tabs.length; index++) {
            // && binds tighter than ||, so a scoped search keeps only its own tab and history mode
            // drops Live TV (index 1), leaving tabs[1] null there.
            if (scopedSearch && index != tab || historyMode && index == 1) continue;
            final int selectedTab = index;
            TextView tabView = text(labels[index], 16, 0xFFEDF3F8);
            tabView.setGravity(Gravity.CENTER); tabView.setFocusable(true);
            tabView.setContentDescription(labels[index] + (searchMode ? " search results" : (historyMode ? " continue watching" : " favorites")));
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(dp(index == 1 ? 110 : 94), dp(40));
            layout.leftMargin = dp(4); header.addView(tabView, layout); tabs[index] = tabView;
            tabView.setOnClickListener(v -> selectTab(selectedTab));
            tabView.setOnFocusChangeListener((v, focused) -> styleTabs());
            tabView.setOnKeyListener((v, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (key == KeyEvent.KEYCODE_DPAD_UP) { activity.focusNavigation(); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // Down goes to the search box in search mode, otherwise into the list, but
                    // only when it has rows.
                    if (searchMode) searchInput.requestFocus(); else if (!visible.isEmpty()) list.requestFocus();
                    return true;
                }
                return false;
            });
        }
        if (!searchMode && !historyMode) FavoriteHistoryTab.add(activity, header);

        LinearLayout content = new LinearLayout(activity); content.setPadding(0, dp(12), 0, 0);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout left = new LinearLayout(activity); left.setOrientation(LinearLayout.VERTICAL);
        // Weights 4 and 6 split the content width 40/60 between the list and the preview column.
        LinearLayout.LayoutParams leftLayout = new LinearLayout.LayoutParams(0, -1, 4); leftLayout.rightMargin = dp(12);
        content.addView(left, leftLayout);
        if (searchMode) {
            searchInput = new EditText(activity); searchInput.setSingleLine(true); searchInput.setTextSize(15);
            searchInput.setTextColor(0xFFF2F5F9); searchInput.setHintTextColor(0xFF91A3B6);
            searchInput.setHint(scopedSearch ? "Search " + labels[tab] : "Search movies, series and channels");
            searchInput.setContentDescription("Search titles"); searchInput.setPadding(dp(12), 0, dp(12), 0);
            GradientDrawable inputBackground = shape(0xFF0B1C2D, 9); inputBackground.setStroke(dp(1), 0xFFFFD600);
            searchInput.setBackground(inputBackground); FocusFrames.search(searchInput);
            searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            String initial = activity.getIntent().getStringExtra("query");
            // Pre-fills the query passed in the intent and puts the cursor after it; this setText
            // fires the watcher and schedules the first debounced search.
            searchInput.setText(initial == null ? "" : initial); searchInput.setSelection(searchInput.length());
            LinearLayout.LayoutParams inputLayout = new LinearLayout.LayoutParams(-1, dp(42)); inputLayout.bottomMargin = dp(8);
            left.addView(searchInput, inputLayout);
            searchInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke cancels the pending search and re-posts it, so typing "abc"
                    // quickly runs one resetSearch 300 ms after the last key.
                    SearchLabels.typing(s, empty, title); handler.removeCallbacks(searchDebounce); handler.postDelayed(searchDebounce, 300);
                }
                public void afterTextChanged(Editable s) { }
            });
            searchInput.setOnEditorActionListener((v, action, event) -> {
                ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                // Hides the keyboard and moves focus to the results, or back to the current tab
                // when there are none.
                if (!visible.isEmpty()) list.requestFocus(); else tabs[tab].requestFocus();
                return true;
            });
            searchInput.setOnKeyListener((v, key, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (key == KeyEvent.KEYCODE_DPAD_DOWN && !visible.isEmpty()) { list.requestFocus(); return true; }
                if (key == KeyEvent.KEYCODE_DPAD_UP) { tabs[tab].requestFocus(); return true; }
                return false;
            });
        }
        FrameLayout listFrame = new FrameLayout(activity);
        left.addView(listFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        // A horizontal gradient that is transparent at both ends, so each divider fades out toward
        // the row edges.
        list = new ListView(activity); list.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0x00FFD600, 0x44FFD600, 0x88FFD600, 0x44FFD600, 0x00FFD600}));
        list.setDividerHeight(dp(1)); list.setSelector(new ColorDrawable(Color.TRANSPARENT));
        list.setVerticalScrollBarEnabled(false); list.setContentDescription(searchMode ? "Search results" : (historyMode ? "Continue watching" : "Favorite items")); listFrame.addView(list, new FrameLayout.LayoutParams(-1, -1));
        empty = text("No favorites yet", 16, 0xFFAEBDCC); empty.setGravity(Gravity.CENTER);
        listFrame.addView(empty, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout right = new LinearLayout(activity); right.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rightLayout = new LinearLayout.LayoutParams(0, -1, 6); rightLayout.leftMargin = dp(16);
        content.addView(right, rightLayout);
        FrameLayout previewFrame = new FrameLayout(activity); previewFrame.setBackground(shape(0xFF030B14, 12));
        GradientDrawable playerBorder = shape(Color.TRANSPARENT, 12); playerBorder.setStroke(dp(1), 0xFFFFD600);
        previewFrame.setForeground(playerBorder); previewFrame.setClipToOutline(true);
        right.addView(previewFrame, new LinearLayout.LayoutParams(-1, 0, 1));
        image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setFocusable(false);
        previewFrame.addView(image, new FrameLayout.LayoutParams(-1, -1));
        video = new SurfaceView(activity); video.setFocusable(false); video.setVisibility(View.GONE);
        previewFrame.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // The surface can appear after the preview player is created, so it is attached here when
        // ready and detached when the surface goes away.
        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(SurfaceHolder holder) { if (livePlayer != null) livePlayer.setSurface(holder); }
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
            public void surfaceDestroyed(SurfaceHolder holder) { if (livePlayer != null) livePlayer.setSurface(null); }
        });
        trailer = new HomeTrailer(activity, previewFrame, this);
        info = new LinearLayout(activity); info.setOrientation(LinearLayout.VERTICAL); info.setPadding(dp(14), dp(10), dp(14), dp(10));
        info.setBackground(shape(0xFF0B2034, 10)); LinearLayout.LayoutParams infoLayout = new LinearLayout.LayoutParams(-1, dp(100));
        infoLayout.topMargin = dp(10); right.addView(info, infoLayout);
        title = text("Your favorites", 21, 0xFFF2F5F9); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END); info.addView(title);
        detail = text("", 14, 0xFFBDCCDC); detail.setMaxLines(2); info.addView(detail);
        hint = text("Choose an item from the list", 13, 0xFF93A7BA); info.addView(hint);

        guideScroll = new ScrollView(activity); guideScroll.setFocusable(true); guideScroll.setFillViewport(true);
        guideScroll.setBackground(shape(0xFF101C2C, 10)); guideScroll.setVisibility(View.GONE);
        LinearLayout.LayoutParams guideLayout = new LinearLayout.LayoutParams(-1, dp(150));
        guideLayout.topMargin = dp(10); right.addView(guideScroll, guideLayout);
        LinearLayout guideContainer = new LinearLayout(activity); guideContainer.setOrientation(LinearLayout.VERTICAL);
        guideScroll.addView(guideContainer); guide = LiveEpgPanel.forFavorites(activity, guideContainer, guideScroll);
        guideScroll.setOnFocusChangeListener((view, focused) -> guide.focusFavorite(focused));
        // The guide panel sees keys first; only unhandled Left or Up presses return focus to the
        // list.
        guideScroll.setOnKeyListener((view, key, event) -> {
            if (guide.handleFavorite(key, event)) return true;
            if (event.getAction() == KeyEvent.ACTION_DOWN && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_UP)) {
                list.requestFocus(); return true;
            }
            return false;
        });

        if (!searchMode && !historyMode) {
            remove = text("Remove", 16, 0xFFEDF5FA); remove.setGravity(Gravity.CENTER); remove.setFocusable(true);
            remove.setClickable(true); remove.setEnabled(false); remove.setContentDescription("Remove selected favorite");
            LinearLayout.LayoutParams removeLayout = new LinearLayout.LayoutParams(dp(180), dp(42)); removeLayout.topMargin = dp(8);
            right.addView(remove, removeLayout);
            remove.setOnFocusChangeListener((view, focused) -> {
                GradientDrawable drawable = shape(focused ? 0xFF0B1C2D : 0xFF102C43, 8);
                drawable.setStroke(dp(1), focused ? 0xFFFFD600 : 0xFF315A70); remove.setBackground(drawable);
            });
        GradientDrawable removeBackground = shape(0xFF102C43, 8); removeBackground.setStroke(dp(1), 0xFF315A70);
        remove.setBackground(removeBackground);
            remove.setOnClickListener(view -> {
                // Captures the selection at click time, so the dialog removes the item it names
                // even if the selection changes while it is open.
                MediaItem target = selected;
                if (target == null) return;
                new CinemaDialog(activity).setTitle("Remove from Favorites?").setMessage(target.title)
                        .setNegativeButton("Keep", null).setPositiveButton("Remove", (dialog, which) -> {
                            // Deletes the stored favorite for the current profile, then updates
                            // the in-memory copy; filter() rebuilds the visible rows and selects
                            // the first one.
                            Prefs.forProfile(activity, "sample_favorites", Prefs.profileKey(activity)).edit().remove(VodCatalog.favoriteKey(target)).apply();
                            all.remove(target); filter();
                            if (!visible.isEmpty()) list.requestFocus(); else tabs[tab].requestFocus();
                        }).show();
            });
            remove.setOnKeyListener((view, key, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_LEFT) { list.requestFocus(); return true; }
                if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_UP) {
                    // From Remove, Up goes to the guide when a live channel is selected, because
                    // the guide sits above the button only in that case.
                    if (selected != null && "live".equals(selected.type)) guideScroll.requestFocus(); else list.requestFocus();
                    return true;
                }
                return false;
            });
        }

        adapter = new BaseAdapter() {
            @Override public int getCount() { return visible.size(); }
            @Override public Object getItem(int position) { return visible.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                MediaItem item = visible.get(position);
                // The highlight border and scaling show only while the list holds focus, so an
                // unfocused list shows no current row.
                boolean current = item == selected && parent.hasFocus();
                LinearLayout row = new LinearLayout(activity); MediaRail.scale(row, current); row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(8), dp(5), dp(8), dp(5)); GradientDrawable background = shape(0xFF0B1C2D, 9);
                background.setStroke(dp(1), current ? 0xFFFFD600 : 0xFF173C52); row.setBackground(background);
                ImageView poster = new ImageView(activity); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
                poster.setBackground(shape(0xFF1C2D40, 5)); poster.setClipToOutline(true);
                FrameLayout posterFrame = new FrameLayout(activity); posterFrame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
                row.addView(posterFrame, new LinearLayout.LayoutParams(dp(76), dp(44))); setArtwork(poster, item.image);
                if ("vod".equals(item.type) || "series".equals(item.type)) {
                    int percent = PosterProgress.progress(activity, item);
                    // A progress line and spoken progress are added only when PosterProgress
                    // returns zero or more.
                    if (percent >= 0) {
                        posterFrame.addView(PosterProgress.line(activity, percent),
                                new FrameLayout.LayoutParams(-1, dp(3), Gravity.BOTTOM));
                        row.setContentDescription(item.title + ", watched " + (percent / 10) + " percent");
                    }
                }
                LinearLayout textBlock = new LinearLayout(activity); textBlock.setOrientation(LinearLayout.VERTICAL);
                textBlock.setPadding(dp(10), 0, 0, 0); row.addView(textBlock, new LinearLayout.LayoutParams(0, -2, 1));
                TextView textTitle = text(item.title, 15, 0xFFF4F7FA);
                textTitle.setMaxLines(2); textTitle.setEllipsize(TextUtils.TruncateAt.END); textTitle.setTypeface(null, Typeface.BOLD);
                textBlock.addView(textTitle);
                // The type label is shown only on the All tab, where rows of different types are
                // mixed.
                if (tab == 0) textBlock.addView(text(category(item), 11, 0xFFE5EDF4));
                row.setMinimumHeight(dp(57)); return row;
            }
        };
        list.setAdapter(adapter);
        FocusFrames.list(list, adapter);
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Position is bounds-checked because the list can fire for a position that visible no
            // longer holds after it is cleared.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (position >= 0 && position < visible.size()) select(visible.get(position)); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < visible.size()) {
                // Stops any preview before leaving, so the preview player does not keep running
                // behind the player or detail screen.
                stopVideo();
                if (historyMode) PlayerActivity.open(activity, visible.get(position), null);
                else activity.openItem(visible.get(position));
            }
        });
        list.setOnKeyListener((view, key, event) -> {
            // Up on the first row, or with nothing selected (position -1), leaves the list for the
            // search box or the current tab.
            if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_UP && list.getSelectedItemPosition() <= 0) {
                if (searchMode) searchInput.requestFocus(); else tabs[tab].requestFocus();
                return true;
            }
            // Right checks Remove first; the button exists only in favorites mode, so in search
            // and history modes a live selection reaches the guide instead.
            if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_RIGHT && selected != null && remove != null) {
                remove.requestFocus(); return true;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_RIGHT && selected != null && "live".equals(selected.type)) {
                guideScroll.requestFocus(); return true;
            }
            return false;
        });
        if (searchMode) list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) { }
            @Override public void onScroll(AbsListView view, int first, int visibleItems, int total) {
                // Requests the next page when the last visible row is within four of the end: with
                // 60 rows loaded, first 50 and 7 visible, 57 >= 56 triggers a load.
                if (total > 0 && first + visibleItems >= total - 4) loadSearchPage();
            }
        });
        // Records the current tab as the activity's tab focus target and gives the first focus to
        // the search box, or to tab 0 otherwise.
        activity.tabFocus = tabs[tab]; styleTabs();
        if (searchMode) searchInput.requestFocus(); else tabs[0].requestFocus();
    }

    private void styleTabs() {
        for (int index = 0; index < tabs.length; index++) {
            if (tabs[index] == null) continue;
            // Each tab is restyled from its own focus state; the color is reset every time, and
            // only the focused tab gets the yellow stroke.
            boolean focused = tabs[index].hasFocus(); tabs[index].setTextColor(0xFFEDF3F8);
            GradientDrawable drawable = shape(focused ? 0xFF1B3042 : 0xFF091423, 8);
            if (focused) drawable.setStroke(dp(1), 0xFFFFD600); tabs[index].setBackground(drawable);
        }
    }

    public void resume() {
        active = true;
        // Search mode reloads from the current query instead of loading favorites.
        if (searchMode) { resetSearch(); return; }
        final int expected = ++revision;
        worker.execute(() -> {
            // The pre-load import step runs only outside history mode.
            if (!historyMode) AutoFavorite.importExisting(activity);
            ArrayList<MediaItem> loaded = new ArrayList<>();
            if (historyMode) loaded.addAll(ContinueHistory.list(activity));
            else for (String type : new String[]{"live", "vod", "series"}) loaded.addAll(VodCatalog.favorites(activity, type));
            activity.runOnUiThread(() -> {
                // Drops the result if the screen was paused or another load started meanwhile.
                if (!active || expected != revision) return;
                all.clear(); all.addAll(loaded); filter();
            });
        });
    }

    /**
     * Bumping revision here makes in-flight loads and search pages discard their results.
     */
    public void pause() { active = false; ++revision; handler.removeCallbacks(searchDebounce); stopVideo(); }
    /**
     * Stops both executors after pausing, so a destroyed screen cannot be resumed.
     */
    public void destroy() { pause(); worker.shutdownNow(); images.shutdownNow(); handler.removeCallbacksAndMessages(null); }

    private void selectTab(int position) {
        if (tab != position) {
            // Repoints the tab focus target, then reloads the search or re-filters the loaded
            // favorites for the new type.
            tab = position; activity.tabFocus = tabs[tab];
            if (searchMode) resetSearch(); else filter();
        }
        styleTabs();
    }

    public void refresh() { if (searchMode && active) resetSearch(); }

    private void resetSearch() {
        // Starts a new revision so pages for the old query are ignored, and clears paging,
        // selection, rows and preview before the first page is requested.
        ++revision; searchOffset = 0; searchLoading = false; searchMore = true; stopVideo();
        guide.selectFavorite(null); selected = null; all.clear(); visible.clear(); adapter.notifyDataSetChanged();
        guideScroll.setVisibility(View.GONE); info.setVisibility(View.VISIBLE); image.setImageDrawable(null);
        title.setText("Search your library"); detail.setText(""); hint.setText("Choose a result to preview");
        empty.setText("Searching\u2026"); empty.setVisibility(View.VISIBLE); SearchLabels.reset(tab, searchInput, title, empty); loadSearchPage();
    }

    private void loadSearchPage() {
        // Runs only in search mode while active, one page at a time, and only while more pages may
        // exist.
        if (!searchMode || !active || searchLoading || !searchMore) return;
        searchLoading = true; final int expected = revision; final int offset = searchOffset;
        // The query and type are read on the main thread before the worker runs, so each page uses
        // the values from request time.
        final String search = searchInput.getText().toString().trim(); final String source = TYPES[tab];
        worker.execute(() -> {
            ArrayList<MediaItem> loaded;
            try {
                // An empty query returns no rows without calling the catalog; tab 0 searches all
                // types and other tabs page through one type, 60 rows at a time. Any exception
                // yields an empty page.
                loaded = search.isEmpty() ? new ArrayList<>()
                        : source.isEmpty()
                        ? VodCatalog.searchAll(activity, search, 60, offset)
                        : VodCatalog.page(activity, source, "", search, 60, offset);
            } catch (Exception exception) { loaded = new ArrayList<>(); }
            ArrayList<MediaItem> ready = loaded;
            activity.runOnUiThread(() -> {
                if (!active || expected != revision) return;
                // The offset advances by the rows received; a full page of 60 keeps paging open,
                // while 42 rows (or an empty or failed page) ends it.
                searchLoading = false; searchOffset += ready.size(); searchMore = ready.size() == 60;
                // When the first rows arrive, the first one is selected so the preview pane fills
                // without user input.
                boolean firstVisibleResult = visible.isEmpty(); visible.addAll(ready); adapter.notifyDataSetChanged();
                empty.setText(search.isEmpty() ? SearchLabels.label(tab) : "No results found");
                empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE);
                if (firstVisibleResult && !visible.isEmpty()) { list.setSelection(0); select(visible.get(0)); }
            });
        });
    }

    private void filter() {
        stopVideo(); guide.selectFavorite(null); selected = null; visible.clear();
        // Tab 0 keeps every item; other tabs keep items whose type equals TYPES[tab].
        for (MediaItem item : all) if (tab == 0 || TYPES[tab].equals(item.type)) visible.add(item);
        // Remove is enabled only when there is something it could act on.
        if (remove != null) remove.setEnabled(!visible.isEmpty());
        empty.setText(historyMode ? "No unfinished videos yet" : (tab == 0 ? "No favorites yet" : "No " + labels[tab] + " favorites yet"));
        empty.setVisibility(visible.isEmpty() ? View.VISIBLE : View.GONE); adapter.notifyDataSetChanged();
        if (visible.isEmpty()) {
            guideScroll.setVisibility(View.GONE); info.setVisibility(View.VISIBLE); image.setImageDrawable(null);
            title.setText(historyMode ? "Continue Watching" : "Your favorites"); detail.setText("");
            hint.setText(historyMode ? "Videos you start will appear here" : "Add favorites while browsing");
        } else { list.setSelection(0); select(visible.get(0)); }
    }

    private void select(MediaItem item) {
        // Re-selecting the current item does nothing, so adapter refreshes and repeated selection
        // events do not restart the preview.
        if (selected == item) return; stopVideo(); selected = item;
        boolean live = "live".equals(item.type);
        // Live channels show the program guide in place of the text info block.
        info.setVisibility(live ? View.GONE : View.VISIBLE); guideScroll.setVisibility(live ? View.VISIBLE : View.GONE);
        guide.selectFavorite(live ? item : null); title.setText(item.title);
        detail.setText(category(item) + (TextUtils.isEmpty(item.subtitle) ? "" : "  ·  " + item.subtitle));
        hint.setText(historyMode ? "Press OK to resume" : "Press OK to open");
        // Notifying the adapter redraws the rows so the highlight moves to the new selection.
        setArtwork(image, item.image); adapter.notifyDataSetChanged();
        // The live preview waits 800 ms; stopVideo cancels the pending start when the selection
        // moves, so scrolling through channels opens no players.
        if (active && "live".equals(item.type)) handler.postDelayed(startVideo, 800);
        else if (active && !historyMode && ("vod".equals(item.type) || "series".equals(item.type))) trailer.selectFavorite(item);
    }

    /**
     * Cancels any pending live start, stops the trailer, releases the player and restores the
     * still image. It is called before each new selection and on pause.
     */
    private void stopVideo() {
        handler.removeCallbacks(startVideo);
        if (trailer != null) trailer.stop();
        if (livePlayer != null) { livePlayer.release(); livePlayer = null; }
        liveRendered = false;
        if (video != null) video.setVisibility(View.GONE);
        if (image != null) image.setVisibility(View.VISIBLE);
    }

    private void startLivePreview() {
        // Re-checks the state because this runs 800 ms after being posted, and the screen or
        // selection may have changed by then.
        if (!active || selected == null || !"live".equals(selected.type)) return;
        try {
            XtreamApiClient client = XtreamApiClient.from(activity); if (client == null) return;
            String streamUrl = client.streamUrl("live", selected.id, selected.streamId); if (streamUrl == null) return;
            // Stored before the listeners are attached; each callback compares livePlayer with
            // this player, so events from a player already released are ignored.
            LivePlayer player = new LivePlayer(activity, null, true); livePlayer = player;
            player.addPreviewListener(new PreviewListener() {
                @Override public void onRendered() {
                    if (livePlayer == player && active) { liveRendered = true; image.setVisibility(View.GONE); }
                }
                @Override public void onError(PlayerError error) { if (livePlayer == player) liveUnavailable(); }
            });
            // The surface is attached now only if it is already valid; otherwise the surface
            // callback attaches it when created.
            video.setVisibility(View.VISIBLE); if (video.getHolder().getSurface().isValid()) player.setSurface(video.getHolder());
            player.play(0L, streamUrl, client.userAgent); player.prepare(); player.start();
            // If no frame has rendered within 15 seconds, the preview is treated as unavailable.
            handler.postDelayed(() -> { if (livePlayer == player && !liveRendered) liveUnavailable(); }, 15000);
        } catch (Exception exception) { liveUnavailable(); }
    }

    /**
     * Falls back to the still image and tells the user that OK still opens the channel.
     */
    private void liveUnavailable() { stopVideo(); hint.setText("Preview unavailable · Press OK to watch"); }

    public void updateArtwork(MediaItem item, JSONObject details) {
        // Applies only to the item still selected, and uses the first URL the resolver returns.
        if (!active || selected != item) return; ArrayList<String> urls = ArtworkResolver.resolve(item, details);
        if (!urls.isEmpty()) setArtwork(image, urls.get(0), true);
    }

    private void setArtwork(ImageView view, String url) { setArtwork(view, url, false); }
    private void setArtwork(ImageView view, String url, boolean preserveCurrentWhileLoading) {
        // The URL is stored as the view's tag, so a later download can tell whether this view
        // still wants that image.
        view.setTag(url); Bitmap cached = TextUtils.isEmpty(url) ? null : artwork.get(url);
        // A cache miss clears the view unless the caller asked to keep the current image until the
        // new one arrives.
        if (cached != null || !preserveCurrentWhileLoading) view.setImageBitmap(cached);
        // Returns when there is nothing to fetch: a cache hit, an empty URL, a download already
        // pending, or a scheme other than https, http or demo.
        if (cached != null || TextUtils.isEmpty(url) || pending.contains(url) || (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("demo://"))) return;
        pending.add(url);
        images.execute(() -> {
            Bitmap decoded = null; HttpURLConnection connection = null;
            try {
                // demo URLs are produced by the catalog; other URLs are downloaded with 5-second
                // connect and read timeouts.
                if (url.startsWith("demo://")) decoded = VodCatalog.demoArtwork(activity, url, true);
                else {
                    connection = (HttpURLConnection) new URL(url).openConnection(); connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
                    connection.setRequestProperty("User-Agent", "NOVATV/2.0 (Android)");
                    // A sample size of 1 decodes at full resolution; the bounding step below works
                    // on that bitmap.
                    try (InputStream input = connection.getInputStream()) { BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1; decoded = BitmapFactory.decodeStream(input, null, options); }
                }
            } catch (Exception ignored) { } finally { if (connection != null) connection.disconnect(); }
            Bitmap ready = SearchStability.bounded(decoded);
            handler.post(() -> {
                // Cleared even when decoding failed, so a later setArtwork call for the same URL
                // can try again.
                pending.remove(url);
                if (ready == null) return;
                artwork.put(url, ready);
                // The preview image is updated only if its tag still equals this URL, so a late
                // download does not replace a newer selection.
                if (url.equals(image.getTag())) image.setImageBitmap(ready);
                // rows showing the same artwork are refreshed in place
                SearchStability.updateRows(list, url, ready);
            });
        });
    }
}
