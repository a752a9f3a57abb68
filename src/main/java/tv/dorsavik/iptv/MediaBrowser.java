/*
 * Builds a full-screen movie or series browser inside the home activity. It has a preview pane
 * with artwork, an info panel and a trailer, a top bar with search, reload, settings and year
 * controls, a category sidebar and a four-column poster grid. Any change of category, live search
 * text or release year goes through resetItems. That method bumps a revision counter and calls
 * loadPage. loadPage runs catalog queries on one worker thread and posts results to the main
 * thread, which drops any result whose revision is out of date. Focus moves between the sidebar,
 * the grid and the top bar under the keepMenuFocus flag, and detaching the root view closes the
 * browser for good.
 */
package tv.dorsavik.iptv;

import catalog.ArtworkLoader;
import catalog.Category;
import catalog.ImportThread;
import catalog.LibrarySync;
import core.ArtworkResolver;
import core.MediaItem;
import core.VodCatalog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * An instance exists only through showIfRequested and is never reused. Once its root view
 * detaches, every later callback sees closed and does nothing.
 */
public final class MediaBrowser {
    private final HomeActivity activity;
    private final String type;
    /**
     * Worker results, the delayed search reset and the delayed focus moves are all posted here, so
     * list and view state are only changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs category and page loads one at a time, in the order they were queued.
     * It is shut down when the root detaches.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Menu rows from position 2 onward map to this list at index position - 2, because positions 0
     * and 1 are the fixed All and Favorites rows.
     */
    private final ArrayList<Category> categories = new ArrayList<>();
    /**
     * Backs the grid adapter. In normal mode pages are appended. In year mode the whole list is
     * replaced with one result set.
     */
    private final ArrayList<MediaItem> items = new ArrayList<>();

    private BaseAdapter menuAdapter;
    private BaseAdapter itemAdapter;
    private TextView menuArrow;
    ListView menu;
    GridView grid;
    private ImageView artwork;
    private FrameLayout preview;
    private FrameLayout hero;
    private HomeTrailer trailer;
    LinearLayout topControls;
    private LinearLayout main;
    private LinearLayout sidebar;
    private TextView title;
    private TextView hint;
    private TextView empty;
    private TextView yearButton;
    private LinearLayout information;
    private MediaItem selected;
    /**
     * Selected menu position, not a category index: 0 is All, 1 is Favorites, and n ≥ 2 is
     * categories.get(n - 2).
     */
    private int category;
    /**
     * Counts rows the catalog has returned so far, before any local filtering, and is used as the
     * skip for the next page.
     */
    private int offset;
    /**
     * Stops loadPage from starting a second request while one is in flight. resetItems clears it
     * so a new query can start at once.
     */
    private boolean loading;
    /**
     * Set false once the catalog returns a short page, in Favorites, or after a year query, so
     * scrolling stops asking for more.
     */
    private boolean more;
    /**
     * While true, the delayed grid-focus moves in focusResults and in the window-focus listener
     * are skipped, and focusEmptyMenu returns early.
     */
    private boolean keepMenuFocus;
    private String search = "";
    private int year;
    /**
     * Volatile because the cancel check passed to ReleaseYear.find reads it on the worker thread.
     */
    private volatile boolean closed;
    /**
     * Each load captures the value at start and drops its result if it changed. For example,
     * switching category while page 1 loads moves 3 to 4, so the page tagged 3 is ignored.
     */
    private volatile int revision;
    /**
     * Runs 350 ms after the last keystroke. It returns the menu to All and clears the in-memory
     * year, so a search spans the whole catalogue; the saved year preference is left as it was.
     */
    private final Runnable searchPending = () -> {
        if (closed) return;
        category = 0;
        menu.setSelection(0);
        year = 0;
        updateYearLabel();
        resetItems();
    };

    private MediaBrowser(HomeActivity activity, String type) {
        this.activity = activity;
        this.type = type;
        // Restores the last chosen year for this media type. Movies and series use separate keys,
        // and 0 (the default) means no year filter.
        year = activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                .getInt("media_year_" + type, 0);
    }

    /**
     * Converts density-independent units to whole pixels. For example, at density 2.0, dp(24) = 48
     * px, and dp(0.3) rounds to 1 px.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView label(String value, int size, int color) {
        TextView view = new TextView(activity);
        Translation.setText(view, value);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * With the sidebar hidden, main and grid get 24 dp of left padding and the ‹ arrow appears.
     * The info panel is set INVISIBLE rather than GONE while the menu shows, so the preview keeps
     * its layout.
     */
    private void showMenu(boolean visible) {
        sidebar.setVisibility(visible ? View.VISIBLE : View.GONE);
        main.setPadding(visible ? 0 : dp(24), 0, 0, 0);
        if (menuArrow != null) menuArrow.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (grid != null) {
            grid.setPadding(visible ? 0 : dp(24), 0, 0, 0);
        }
        if (information != null) {
            information.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
        SectionFrame.movieMain(main, type, visible, preview);
    }

    /**
     * Returns true and builds the browser only for the vod and series sections outside the home
     * section. Otherwise it restores the header and the content-root focusability that build turns
     * off.
     */
    public static boolean showIfRequested(HomeActivity activity) {
        String section = activity.section;
        if (!activity.isHomeSection()
                && ("vod".equals(section) || "series".equals(section))) {
            activity.stopHomePreview();
            new MediaBrowser(activity, section).build();
            return true;
        }
        if (activity.header != null) activity.header.setVisibility(View.VISIBLE);
        activity.contentRoot.setFocusable(true);
        return false;
    }

    /**
     * Builds a focusable text button that swaps to a light background with dark text while
     * focused. The click handler only runs the given Runnable.
     */
    private TextView action(String value, String description, Runnable click) {
        TextView view = label(value, 16, 0xfff1f6fc);
        view.setContentDescription(description);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackground(shape(0xb52a3d56, 8));
        view.setOnFocusChangeListener((ignored, focused) -> {
            view.setBackground(shape(focused ? 0xffe2e9f1 : 0xb52a3d56, 8));
            view.setTextColor(focused ? 0xff102033 : 0xffffffff);
        });
        view.setOnClickListener(ignored -> click.run());
        return view;
    }

    /**
     * Calling setOnFocusChangeListener again replaces the listener set in action, so a styled
     * control is transparent until focused instead of using the action colors.
     */
    private void styleHomeControl(TextView view) {
        view.setTextSize(14);
        view.setBackground(shape(0x00000000, 8));
        view.setTextColor(0xffedf4fa);
        view.setShadowLayer(dp(2), 0f, dp(1), 0xb0000000);
        view.setOnFocusChangeListener((ignored, focused) -> {
            view.setBackground(shape(focused ? 0xffd9dce1 : 0x00000000, 8));
            view.setTextColor(focused ? 0xff102033 : 0xffedf4fa);
        });
    }

    private void build() {
        // Build takes over the whole content root. It clears its children and padding, hides the
        // header and makes the root unfocusable so focus goes to the browser's own views.
        activity.contentRoot.removeAllViews();
        activity.contentRoot.setFocusable(false);
        if (activity.header != null) activity.header.setVisibility(View.GONE);
        activity.contentRoot.setPadding(0, 0, 0, 0);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(0xff000000);
        activity.contentRoot.addView(root, new FrameLayout.LayoutParams(-1, -1));
        SectionFrame.media(root);
        SectionFrame.movieMedia(root, type);

        preview = new FrameLayout(activity);
        preview.setBackground(shape(0xff030b14, 12));
        preview.setClipToOutline(true);
        GradientDrawable previewBorder = shape(0x00000000, 12);
        previewBorder.setStroke(dp(1), 0xffffffff);
        preview.setForeground(previewBorder);
        // The 54 dp top margin leaves room for the 44 dp top bar. The 265 dp bottom margin keeps
        // the preview above the 240 dp grid holder and the content's 10 dp bottom padding.
        FrameLayout.LayoutParams previewLayout = new FrameLayout.LayoutParams(-1, -1);
        previewLayout.leftMargin = dp(24);
        previewLayout.rightMargin = dp(24);
        previewLayout.topMargin = dp(54);
        previewLayout.bottomMargin = dp(265);
        root.addView(preview, previewLayout);
        SectionFrame.moviePreview(preview, type);

        hero = new FrameLayout(activity);
        preview.addView(hero, new FrameLayout.LayoutParams(-1, -1));
        artwork = new ImageView(activity);
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
        // Overlay gradient that darkens the top and bottom edges of the preview more than its
        // middle.
        View top = new View(activity);
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x8006101d, 0x1807101d, 0x8007101d}));
        preview.addView(top, new FrameLayout.LayoutParams(-1, -1));
        View readability = new View(activity);
        readability.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {0xf5081422, 0xd0081422, 0x00081422}));
        // The fade covers 30% of the screen width. The info panel below uses the same width minus
        // 24 dp, so its text stays over the darker part.
        preview.addView(readability, new FrameLayout.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels * 3 / 10, -1,
                Gravity.LEFT));

        // With a 1920 px wide screen at density 2.0, this panel is 1920 * 3 / 10 - 48 = 528 px
        // wide, inside the 576 px fade.
        information = new LinearLayout(activity);
        information.setOrientation(LinearLayout.VERTICAL);
        information.setGravity(Gravity.CENTER_VERTICAL);
        information.setPadding(dp(16), dp(12), dp(12), dp(12));
        FrameLayout.LayoutParams informationLayout = new FrameLayout.LayoutParams(
                activity.getResources().getDisplayMetrics().widthPixels * 3 / 10 - dp(24),
                -1, Gravity.LEFT);
        preview.addView(information, informationLayout);
        SectionFrame.movieInfo(information);
        // The title is limited to two bold lines. The hint below holds the plot later and is cut
        // to five lines with an ellipsis.
        title = label("", 29, 0xffffffff);
        title.setTypeface(null, android.graphics.Typeface.BOLD);
        title.setMaxLines(2);
        title.setShadowLayer(dp(4), 0f, dp(2), 0xff000000);
        information.addView(title, new LinearLayout.LayoutParams(-1, -2));
        hint = label("Choose a title", 16, 0xffe8eff7);
        hint.setMaxLines(5);
        hint.setLineSpacing(dp(2), 1f);
        hint.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams hintLayout = new LinearLayout.LayoutParams(-1, -2);
        hintLayout.topMargin = dp(6);
        information.addView(hint, hintLayout);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, dp(24), dp(10));
        SectionFrame.movieContent(content, type);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));

        topControls = new LinearLayout(activity);
        topControls.setGravity(Gravity.CENTER_VERTICAL);
        topControls.setPadding(dp(24), 0, 0, 0);
        content.addView(topControls, new LinearLayout.LayoutParams(-1, dp(44)));
        // A zero-width view with weight 1 takes up the free space, which pushes the search box and
        // buttons to the right edge.
        View spacer = new View(activity);
        topControls.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1f));
        EditText searchBox = new EditText(activity);
        searchBox.setSingleLine(true);
        searchBox.setTextSize(14.0f);
        searchBox.setTextColor(0xffedf4fa);
        searchBox.setContentDescription("Search " + ("vod".equals(type) ? "movies" : "series"));
        // mutate() gives this icon its own drawable state, so tinting it on focus changes does not
        // recolor other uses of the system search icon.
        Drawable magnifier = activity.getDrawable(android.R.drawable.ic_menu_search).mutate();
        magnifier.setTint(0xffedf4fa);
        magnifier.setBounds(0, 0, dp(20), dp(20));
        searchBox.setCompoundDrawables(magnifier, null, null, null);
        searchBox.setCompoundDrawablePadding(dp(8));
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // On TV this prevents focus from opening and closing the keyboard.
        searchBox.setShowSoftInputOnFocus(false);
        // Clicking opens BrowseActivity's global search with the current text, while typing alone
        // only filters this grid after the debounce.
        searchBox.setOnClickListener(ignored -> openSearch(searchBox.getText().toString()));
        searchBox.setPadding(dp(12), 0, dp(12), 0);
        searchBox.setBackground(shape(0xb52a3d56, 8));
        searchBox.setOnFocusChangeListener((view, focused) -> {
            searchBox.setBackground(shape(focused ? 0xffd9dce1 : 0xb52a3d56, 8));
            searchBox.setTextColor(focused ? 0xff102033 : 0xffedf4fa);
            magnifier.setTint(focused ? 0xff102033 : 0xffedf4fa);
        });
        LinearLayout.LayoutParams searchLayout = new LinearLayout.LayoutParams(dp(224), dp(40));
        searchLayout.leftMargin = dp(8);
        topControls.addView(searchBox, searchLayout);
        // Resolve filtering as you type without firing one request per keystroke.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            // Setting keepMenuFocus keeps the reloaded results from pulling focus out of the
            // search box. Removing the pending callback restarts the wait, so typing three letters
            // quickly gives one reset 350 ms after the last one.
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                search = value.toString().trim();
                keepMenuFocus = true;
                handler.removeCallbacks(searchPending);
                handler.postDelayed(searchPending, 350);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        searchBox.setOnEditorActionListener((ignored, actionId, event) -> {
            // The search action hides the soft keyboard before leaving for the search screen, so
            // it is not left open over it.
            InputMethodManager input = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
            openSearch(searchBox.getText().toString());
            return true;
        });
        searchBox.setOnKeyListener((ignored, code, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // Pressing down with text in the box opens the full search. With an empty box it drops
            // keepMenuFocus and moves focus into the grid instead.
            if (code == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (!searchBox.getText().toString().trim().isEmpty()) {
                    openSearch(searchBox.getText().toString());
                    return true;
                }
                keepMenuFocus = false;
                grid.requestFocusFromTouch();
                return true;
            }
            return false;
        });
        TextView refresh = action("↻", "Reload library", () -> {
            keepMenuFocus = false;
            LibrarySync.refresh(activity, true);
            // The import runs in the background: once it ends, the menu and the titles are read again.
            Thread running = ImportThread.worker;
            // Joining on a separate thread keeps the main thread free while the import finishes.
            // If no import thread is set, or the join is interrupted, nothing is reloaded.
            if (running != null) new Thread(() -> {
                try { running.join(); } catch (InterruptedException stopped) { return; }
                handler.post(() -> { if (!closed) { loadCategories(); resetItems(); } });
            }, "LibraryReload").start();
        });
        styleHomeControl(refresh);
        refresh.setTextSize(20);
        LinearLayout.LayoutParams refreshLayout = new LinearLayout.LayoutParams(dp(44), dp(40));
        refreshLayout.leftMargin = dp(8);
        topControls.addView(refresh, refreshLayout);
        TextView settings = action("⚙", "Settings",
                () -> activity.startActivity(new Intent(activity, SettingsActivity.class)));
        styleHomeControl(settings);
        settings.setTextSize(20);
        LinearLayout.LayoutParams settingsLayout = new LinearLayout.LayoutParams(dp(44), dp(40));
        settingsLayout.leftMargin = dp(8);
        topControls.addView(settings, settingsLayout);
        // Starts with an empty label, which updateYearLabel fills at once from the restored year.
        yearButton = action("", "Choose release year", this::chooseYear);
        styleHomeControl(yearButton);
        updateYearLabel();
        LinearLayout.LayoutParams yearLayout = new LinearLayout.LayoutParams(
                -2, dp(40));
        yearLayout.leftMargin = dp(8);
        topControls.addView(yearButton, yearLayout);

        LinearLayout browser = new LinearLayout(activity);
        // Turning off clipping on the browser, content, main and grid holder lets children draw
        // past their parents' bounds instead of being cut off.
        browser.setClipChildren(false);
        content.setClipChildren(false);
        LinearLayout.LayoutParams browserLayout = new LinearLayout.LayoutParams(-1, 0, 1f);
        browserLayout.topMargin = dp(10);
        content.addView(browser, browserLayout);
        sidebar = new LinearLayout(activity);
        sidebar.setOrientation(LinearLayout.VERTICAL);
        sidebar.setPadding(dp(26), dp(8), dp(6), dp(8));
        sidebar.setBackground(shape(0xff1a2b40, 9));
        // Fixed 250 dp sidebar. Its top margin is changed later by setPreviewPlaying when the
        // preview expands.
        LinearLayout.LayoutParams sidebarLayout = new LinearLayout.LayoutParams(dp(250), -1);
        sidebarLayout.topMargin = 0;
        sidebarLayout.rightMargin = dp(12);
        browser.addView(sidebar, sidebarLayout);
        TextView menuLabel = label("Categories", 14, 0xffffffff);
        menuLabel.setTypeface(null, android.graphics.Typeface.BOLD);
        menuLabel.setPadding(dp(7), 0, 0, dp(8));
        sidebar.addView(menuLabel);
        menu = new ListView(activity);
        menu.setVerticalScrollBarEnabled(false);
        menu.setDivider(new ColorDrawable(0xff536275));
        menu.setDividerHeight(Math.max(1, dp(1)));
        menu.setSelector(new ColorDrawable(0x00000000));
        menu.setContentDescription("Movie and series categories");
        sidebar.addView(menu, new LinearLayout.LayoutParams(-1, 0, 1f));
        SectionFrame.menu(sidebar);
        SectionFrame.movieMenu(sidebar, type);
        main = new LinearLayout(activity);
        main.setOrientation(LinearLayout.VERTICAL);
        browser.addView(main, new LinearLayout.LayoutParams(0, -1, 1f));
        View resultsTopSpacer = new View(activity);
        // This weighted spacer takes all the height above the grid holder, so the 240 dp grid
        // stays at the bottom of the main column.
        main.addView(resultsTopSpacer, new LinearLayout.LayoutParams(1, 0, 1f));

        FrameLayout gridHolder = new FrameLayout(activity);
        gridHolder.setClipChildren(false);
        main.setClipChildren(false);
        main.addView(gridHolder, new LinearLayout.LayoutParams(-1, dp(240)));
        grid = new GridView(activity);
        // Four columns. The grid key listener's position < 4 test for the first row depends on
        // this count.
        grid.setNumColumns(4);
        grid.setHorizontalSpacing(dp(8));
        grid.setVerticalSpacing(dp(7));
        grid.setVerticalScrollBarEnabled(false);
        grid.setFocusableInTouchMode(true);
        grid.setSelector(new ColorDrawable(0x00000000));
        grid.setContentDescription("Media items. Press left from the first item in a row for navigation");
        gridHolder.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        SectionFrame.movieRows(gridHolder, type);
        // Overlays the grid. It shows "Loading…" during a reset and a no-results or error message
        // when a load leaves the list empty.
        empty = label("Loading…", 16, 0xffd5dfeb);
        empty.setGravity(Gravity.CENTER);
        gridHolder.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // The ‹ arrow sits at the grid's top-left and is only visible while showMenu has the
        // sidebar hidden.
        menuArrow = label("‹", 30, 0xffffffff);
        menuArrow.setGravity(Gravity.CENTER);
        menuArrow.setShadowLayer(dp(3), 0f, dp(1), 0xff000000);
        menuArrow.setVisibility(View.GONE);
        FrameLayout.LayoutParams arrowLayout = new FrameLayout.LayoutParams(
                dp(24), dp(80), Gravity.LEFT | Gravity.TOP);
        gridHolder.addView(menuArrow, arrowLayout);

        trailer = new HomeTrailer(activity, hero, this, true);

        // getView ignores the recycled view and builds a new card each time. That lets every
        // notifyDataSetChanged redraw focus scaling and borders from the current grid selection.
        itemAdapter = new BaseAdapter() {
            @Override public int getCount() { return items.size(); }
            @Override public Object getItem(int position) { return items.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                MediaItem value = items.get(position);
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(dp(3), dp(3), dp(3), dp(3));
                // Only the selected card in a focused grid is drawn at full size with a white
                // outline. All others shrink to 94%.
                boolean focused = grid.hasFocus() && position == grid.getSelectedItemPosition();
                card.setScaleX(focused ? 1f : 0.94f);
                card.setScaleY(focused ? 1f : 0.94f);
                GradientDrawable background = shape(0xc51b2c40, 7);
                if (focused) background.setStroke(dp(1), 0xffffffff);
                card.setBackground(background);
                ImageView image = new ImageView(activity);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setScaleX(1f);
                image.setBackground(shape(0xff22364a, 6));
                image.setClipToOutline(true);
                card.addView(image, new LinearLayout.LayoutParams(-1, dp(94)));
                ArtworkLoader.load(activity, value.image, image, false, value.title, false);
                // The progress bar is added only when the value is 0 or more, so a negative value
                // means no bar for that title.
                int progress = PosterProgress.progress(activity, value);
                TextView name = label(value.title, 11, 0xfff4f7fa);
                name.setSingleLine(true);
                name.setEllipsize(TextUtils.TruncateAt.END);
                name.setPadding(dp(4), dp(3), dp(4), 0);
                card.addView(name, new LinearLayout.LayoutParams(-1, dp(20)));
                MediaInfo.posterTitle(card, name);
                if (progress >= 0) {
                    card.addView(PosterProgress.line(card.getContext(), progress),
                            new LinearLayout.LayoutParams(-1, dp(4)));
                }
                return card;
            }
        };
        menuAdapter = new BaseAdapter() {
            // Two fixed rows, All and Favorites, come before the loaded categories, so an empty
            // category list still gives two rows.
            @Override public int getCount() { return categories.size() + 2; }
            @Override public Object getItem(int position) { return position < 2 ? null : categories.get(position - 2); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                // A row has three looks: light when selected in the focused menu, dark blue when
                // selected but the menu is unfocused, and transparent otherwise.
                boolean selected = category == position;
                boolean focused = selected && menu.hasFocus();
                int color = focused ? 0xff122334 : 0xffffffff;
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(8), 0, dp(6), 0);
                row.setLayoutParams(new AbsListView.LayoutParams(-1, dp(36)));
                row.setBackground(shape(focused ? 0xffd9e2ed : (selected ? 0xff2a4058 : 0x00000000), 5));
                String name = position == 0
                        ? "All" : (position == 1 ? "Favorites" : categories.get(position - 2).name);
                TextView nameView = label(name, 12, color);
                nameView.setSingleLine(true);
                nameView.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1f));
                if (position >= 2) {
                    TextView count = label(String.valueOf(categories.get(position - 2).count),
                            11, color);
                    count.setPadding(dp(6), 0, 0, 0);
                    row.addView(count);
                }
                return row;
            }
        };
        menu.setAdapter(menuAdapter);
        grid.setAdapter(itemAdapter);
        menu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Moving through the menu reloads the grid live. keepMenuFocus copies the menu's focus
            // so the delayed focusResults does not pull focus into the grid while the user is
            // still browsing categories.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (category != position) {
                    category = position;
                    // Preserve left-menu focus while selection updates results live.
                    keepMenuFocus = menu.hasFocus();
                    resetItems();
                }
                menuAdapter.notifyDataSetChanged();
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Pressing OK on a category does the same as pressing right: it enters the category's
        // results.
        menu.setOnItemClickListener((parent, view, position, id) -> enterCategory());
        menu.setOnFocusChangeListener((view, focused) -> {
            if (focused) keepMenuFocus = true;
            menuAdapter.notifyDataSetChanged();
        });
        // In the menu, Back and left go to the home section, right enters the category, and up
        // from the first row (or with nothing selected, position -1) stops the trailer and hands
        // focus to MediaRail.
        menu.setOnKeyListener((view, code, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_LEFT) {
                activity.navigate("home");
                return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                enterCategory();
                return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_UP
                    && menu.getSelectedItemPosition() <= 0) {
                trailer.stop();
                MediaRail.focus(this, true);
                return true;
            }
            return false;
        });
        grid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Selecting a poster shows it in the preview, and the redraw moves the focused-card
            // look to the new position.
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position >= 0 && position < items.size()) select(items.get(position));
                itemAdapter.notifyDataSetChanged();
                SectionFrame.movieSelected(grid, position);
                MediaRail.selected(grid, position);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // Focusing a non-empty grid collapses the sidebar. Both adapters are redrawn because each
        // draws its focused look from hasFocus.
        grid.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                keepMenuFocus = false;
                if (!items.isEmpty()) showMenu(false);
            }
            itemAdapter.notifyDataSetChanged();
            menuAdapter.notifyDataSetChanged();
        });
        // RETURNING is set before opening the item, so when this browser is built again or the
        // window regains focus, the category menu gets focus back.
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (position >= 0 && position < items.size()) {
                RETURNING.put(activity, true);
                activity.openItem(items.get(position));
            }
        });
        // Left first offers focus to MediaRail. If it declines, left and Back reopen the sidebar.
        // Up from the first four positions, which are the top row of four columns, stops the
        // trailer and goes to MediaRail.
        grid.setOnKeyListener((view, code, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (code == KeyEvent.KEYCODE_BACK || code == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (code == KeyEvent.KEYCODE_DPAD_LEFT && MediaRail.focus(this, false)) {
                    return true;
                }
                keepMenuFocus = true;
                showMenu(true);
                menu.requestFocus();
                return true;
            } else if (code == KeyEvent.KEYCODE_DPAD_UP
                    && grid.getSelectedItemPosition() < 4) {
                trailer.stop();
                MediaRail.focus(this, true);
                return true;
            }
            return false;
        });
        grid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(AbsListView view, int state) {}
            // Loads the next page once the last visible row is within five of the end. For
            // example, with 60 items, first 48 and 8 visible, 56 ≥ 55 triggers loadPage.
            @Override public void onScroll(AbsListView view, int first, int visible, int total) {
                if (total > 0 && first + visible >= total - 5) loadPage();
            }
        });

        ViewTreeObserver.OnWindowFocusChangeListener windowFocus = hasFocus -> {
            // Losing window focus, for example to the details screen or a dialog, stops the
            // trailer. Regaining it with a selected item refreshes the preview.
            if (!hasFocus) {
                trailer.stop();
            } else if (selected != null && !closed) {
                // selected is cleared first because select returns early for the same item, and
                // the preview and trailer must be refreshed after returning.
                MediaItem value = selected;
                selected = null;
                select(value);
                if (RETURNING.remove(activity) != null) {
                    keepMenuFocus = true;
                    showMenu(true);
                    menu.requestFocus();
                } else {
                    // Posting defers the grid focus until after the window-focus change finishes.
                    // keepMenuFocus is checked again at that time in case the user moved to the
                    // menu.
                    grid.post(() -> {
                        if (!closed && !keepMenuFocus) grid.requestFocusFromTouch();
                    });
                }
            }
        };
        root.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocus);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            // Detaching ends this browser. Closed stops posted work, the revision bump voids
            // pending results, and shutting down the worker and clearing the handler drops queued
            // tasks. The window focus listener is removed, so the window no longer holds it.
            @Override public void onViewDetachedFromWindow(View view) {
                view.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocus);
                closed = true;
                revision++;
                trailer.stop();
                worker.shutdownNow();
                handler.removeCallbacksAndMessages(null);
            }
        });
        // Exposes the grid to the activity through browseGrid.
        activity.browseGrid = grid;
        // When coming back from an opened item, the sidebar is shown and focused. Otherwise focus
        // starts in the grid.
        if (RETURNING.remove(activity) != null) {
            keepMenuFocus = true;
            showMenu(true);
            menu.requestFocusFromTouch();
        } else {
            grid.requestFocusFromTouch();
        }
        // resetItems runs before categories load. That works because category is 0 (All) here,
        // which needs no entry from the categories list.
        resetItems();
        loadCategories();
        MediaRail.install(this);
        CategoryShortcuts.install(this);
    }

    private void loadCategories() {
        // A failed category query leaves an empty list, so the menu still shows All and Favorites.
        // The result replaces the list on the main thread unless the browser has closed.
        worker.execute(() -> {
            ArrayList<Category> loaded;
            try {
                loaded = CategoryVisibility.categoryNames(activity, type,
                        VodCatalog.rawHidden(activity, type));
            } catch (Exception ignored) {
                loaded = new ArrayList<>();
            }
            final ArrayList<Category> result = loaded;
            handler.post(() -> {
                if (closed) return;
                categories.clear();
                categories.addAll(result);
                menuAdapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Hands the raw, untrimmed query and this browser's media type to BrowseActivity as a global
     * search.
     */
    private void openSearch(String value) {
        Intent intent = new Intent(activity, BrowseActivity.class);
        intent.putExtra("search", true);
        intent.putExtra("global_search", true);
        intent.putExtra("query", value);
        intent.putExtra("media_type", type);
        activity.startActivity(intent);
    }

    private void enterCategory() {
        // CategoryShortcuts gets the first chance to handle the key. For a real category,
        // ParentalControl.openCategory may take over; if it returns true, nothing more happens
        // here and its callback reloads the items when run.
        if (CategoryShortcuts.enter(this)) return;
        if (category >= 2 && category - 2 < categories.size()) {
            Category value = categories.get(category - 2);
            if (ParentalControl.openCategory(activity, type, value.id, value.name, () -> {
                keepMenuFocus = false;
                resetItems();
            })) return;
        }
        keepMenuFocus = false;
        // With no items to show, focus stays in the menu and the sidebar stays open.
        if (!items.isEmpty()) {
            grid.requestFocusFromTouch();
            showMenu(false);
        }
    }

    private void select(MediaItem value) {
        // The check compares identity, so the same object selected twice does no work, while an
        // equal but different object still reloads the preview.
        if (selected == value) return;
        selected = value;
        title.setText(value.title);
        hint.setText("Press OK for details");
        MediaInfo.reset(information);
        ArtworkLoader.load(activity, value.image, artwork, false, value.title, false);
        trailer.selectFavorite(value);
    }

    /**
     * The selection is set at once. Focus moves after 250 ms and only if, by then, the browser is
     * open, the user has not gone back to the menu, and results exist.
     */
    private void focusResults() {
        grid.setSelection(0);
        grid.postDelayed(() -> {
            if (closed || keepMenuFocus || items.isEmpty()) return;
            grid.requestFocusFromTouch();
            grid.setSelection(0);
            showMenu(false);
        }, 250);
    }

    /**
     * Expanding hides the top bar. If the top bar holds focus, the trailer is stopped instead of
     * expanding, so focus is not left on an invisible control. The null checks cover calls that
     * arrive before build has made these views.
     */
    public void setPreviewPlaying(boolean expanded) {
        if (preview == null || topControls == null) return;
        if (expanded && topControls.hasFocus()) {
            trailer.stop();
            return;
        }
        SectionFrame.mediaPlaying(activity.contentRoot, expanded, type);
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) preview.getLayoutParams();
        layout.topMargin = SectionFrame.previewTop(preview, expanded, type);
        preview.setLayoutParams(layout);
        LinearLayout.LayoutParams menuLayout =
                (LinearLayout.LayoutParams) sidebar.getLayoutParams();
        menuLayout.topMargin = expanded ? SectionFrame.sidebarTop(sidebar, type) : 0;
        sidebar.setLayoutParams(menuLayout);
        topControls.setVisibility(expanded ? View.INVISIBLE : View.VISIBLE);
    }

    public void updateArtwork(MediaItem value, JSONObject detail) {
        // Detail that arrives for an item no longer selected, or after close, is dropped so it
        // cannot overwrite the current preview.
        if (closed || selected != value) return;
        MediaInfo.update(information, hint, detail);
        JSONObject info = detail == null ? null : detail.optJSONObject("info");
        if (info != null) {
            // The plot falls back to the description, and the literal text "null" counts as
            // missing. For example, plot "null" with description "A heist" shows "A heist"; if
            // both are missing, the hint is left as it was.
            String plot = info.optString("plot", "").trim();
            if (plot.isEmpty() || "null".equalsIgnoreCase(plot)) {
                plot = info.optString("description", "").trim();
            }
            if (!plot.isEmpty() && !"null".equalsIgnoreCase(plot)) hint.setText(plot);
        }
        ArrayList<String> images = ArtworkResolver.resolve(value, detail);
        // Only the first resolved image replaces the preview artwork. If none resolve, the poster
        // loaded by select stays.
        if (!images.isEmpty()) {
            ArtworkLoader.load(activity, images.get(0), artwork, true, value.title, false);
        }
    }

    private void updateYearLabel() {
        // Year 0 shows "All years"; any other value shows the number followed by a down arrow.
        yearButton.setText(year == 0 ? "All years ▾" : (year + " ▾"));
    }

    private void chooseYear() {
        // current is next year, so the list runs from next year down. With this year Y, position 1
        // is Y + 1, position 2 is Y, and so on.
        int current = Calendar.getInstance().get(Calendar.YEAR) + 1;
        Dialog dialog = new Dialog(activity);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(28), dp(24), dp(28), dp(20));
        GradientDrawable background = shape(0xff111f31, 16);
        background.setStroke(dp(1), 0xffffffff);
        content.setBackground(background);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(header, new LinearLayout.LayoutParams(-1, dp(42)));
        TextView heading = label("Release year", 23, 0xffffffff);
        heading.setTypeface(null, android.graphics.Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(action("✕", "Close year selection", dialog::dismiss),
                new LinearLayout.LayoutParams(dp(42), dp(40)));

        TextView subtitle = label(
                "Choose a year  ·  Release dates depend on your provider", 12, 0xffb3c4d7);
        LinearLayout.LayoutParams subtitleLayout = new LinearLayout.LayoutParams(-1, dp(42));
        subtitle.setGravity(Gravity.CENTER_VERTICAL);
        content.addView(subtitle, subtitleLayout);

        GridView yearGrid = new GridView(activity);
        yearGrid.setNumColumns(5);
        yearGrid.setHorizontalSpacing(dp(9));
        yearGrid.setVerticalSpacing(dp(9));
        yearGrid.setVerticalScrollBarEnabled(true);
        yearGrid.setSelector(new ColorDrawable(0x00000000));
        content.addView(yearGrid, new LinearLayout.LayoutParams(-1, 0, 1f));

        BaseAdapter yearAdapter = new BaseAdapter() {
            // One cell for All years plus one per year from current down to 1901. The last
            // position, current - 1900, maps to current - (current - 1900) + 1 = 1901.
            @Override public int getCount() { return current - 1899; }
            @Override public Object getItem(int p) { return p == 0 ? "All years" : Integer.toString(current - p + 1); }
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int p, View v, ViewGroup parent) {
                int value = p == 0 ? 0 : current - p + 1;
                boolean focused = yearGrid.hasFocus() && yearGrid.getSelectedItemPosition() == p;
                TextView item = label((String) getItem(p), 14, 0xffffffff);
                item.setGravity(Gravity.CENTER);
                // Bold text and a white outline mark the active year. Focus alone also adds the
                // outline.
                boolean selected = value == year;
                item.setTypeface(null, selected ? android.graphics.Typeface.BOLD
                        : android.graphics.Typeface.NORMAL);
                GradientDrawable cell = shape(0xff20334b, 8);
                if (focused || selected) cell.setStroke(dp(1), 0xffffffff);
                item.setBackground(cell);
                item.setLayoutParams(new AbsListView.LayoutParams(-1, dp(48)));
                return item;
            }
        };
        yearGrid.setAdapter(yearAdapter);
        yearGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> p, View v, int i, long id) { yearAdapter.notifyDataSetChanged(); }
            @Override public void onNothingSelected(AdapterView<?> p) {}
        });
        yearGrid.setOnFocusChangeListener((v, hasFocus) -> yearAdapter.notifyDataSetChanged());
        yearGrid.setOnItemClickListener((p, v, pos, id) -> {
            // Maps a position back to a year with the same formula as getItem. The choice is saved
            // per media type, then the grid reloads and takes focus.
            year = pos == 0 ? 0 : current - pos + 1;
            activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
                    .putInt("media_year_" + type, year).apply();
            keepMenuFocus = false;
            updateYearLabel();
            dialog.dismiss();
            resetItems();
            grid.requestFocusFromTouch();
        });

        dialog.setContentView(content, new ViewGroup.LayoutParams(dp(600), dp(390)));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(dp(600), dp(390));
        }
        // The inverse of the position formula, clamped into the list. A saved year older than 1901
        // lands on the last cell.
        int selected = year == 0 ? 0 : Math.max(0, Math.min(yearAdapter.getCount() - 1, current - year + 1));
        yearGrid.setSelection(selected);
        yearGrid.requestFocus();
    }

    private void resetItems() {
        // The revision is bumped first so any load still running is ignored. loading is cleared so
        // the loadPage call at the end can start even while that old request is still finishing.
        revision++;
        offset = 0;
        loading = false;
        more = true;
        selected = null;
        trailer.stop();
        items.clear();
        itemAdapter.notifyDataSetChanged();
        artwork.setImageDrawable(null);
        title.setText("");
        hint.setText("Choose a title");
        MediaInfo.reset(information);
        empty.setText("Loading…");
        empty.setVisibility(View.VISIBLE);
        loadPage();
    }

    private void focusEmptyMenu() {
        // Does nothing if the menu already holds focus, or if the user is typing a non-empty
        // search, so an empty result does not pull focus out of the search box.
        if (keepMenuFocus || activity.getCurrentFocus() instanceof EditText && !search.isEmpty()) return;
        keepMenuFocus = true;
        showMenu(true);
        menu.requestFocus();
    }

    private void loadPage() {
        // Every input is copied into a final local before going to the worker, so later changes to
        // fields do not affect a request in flight.
        if (closed || loading || !more) return;
        loading = true;
        final int request = revision;
        final int skip = offset;
        final int categoryIndex = category;
        final int selectedYear = year;
        // All and Favorites pass an empty category id. Real categories pass their own id.
        final String categoryId = categoryIndex < 2 ? "" : categories.get(categoryIndex - 2).id;
        final String searchText = search;
        worker.execute(() -> {
            // Year mode runs one query for the whole filtered set. It can be cancelled through the
            // check, which reports true once the browser closes or a newer reset bumps the
            // revision.
            if (selectedYear != 0) {
                ReleaseYear.Result result = null;
                try {
                    result = ReleaseYear.find(activity, type, categoryId, searchText,
                            selectedYear, categoryIndex == 1,
                            () -> closed || revision != request);
                } catch (Exception ignored) {}
                final ReleaseYear.Result finalResult = result;
                handler.post(() -> {
                    if (closed || revision != request) return;
                    loading = false;
                    // A year result is final, so paging is switched off. A null result means the
                    // query threw and shows the load error instead of the no-match text.
                    more = false;
                    items.clear();
                    if (finalResult != null) items.addAll(finalResult.items);
                    itemAdapter.notifyDataSetChanged();
                    empty.setText(finalResult == null
                            ? "Could not load release years"
                            : "No matching titles. Some providers do not supply release dates.");
                    empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                    if (!items.isEmpty()) {
                        focusResults();
                        select(items.get(0));
                        if (finalResult.limited) {
                            hint.setText("Showing the first 5,000 matches");
                        }
                    } else {
                        focusEmptyMenu();
                    }
                });
                return;
            }
            ArrayList<MediaItem> page;
            try {
                // Favorites come back as one list with no paging or search text. Other menu rows
                // ask the catalog for 60 rows starting at skip.
                page = categoryIndex == 1
                    ? VodCatalog.favorites(activity, type)
                    : VodCatalog.page(activity, type, categoryId, searchText, 60, skip);
            } catch (Exception ignored) {
                page = null;
            }
            // A failed request ends paging with a load error instead of an empty match.
            final boolean failed = page == null;
            if (failed) page = new ArrayList<>();
            int raw = page.size();
            // Favorites are filtered here by case-insensitive title match, since their query takes
            // no search text.
            if (categoryIndex == 1 || selectedYear != 0) {
                Pattern yearPattern = selectedYear == 0 ? null : Pattern.compile(
                        "(?<![0-9])" + selectedYear + "(?![0-9])");
                String cleanSearch = searchText.toLowerCase(Locale.ROOT);
                page.removeIf(item -> (!cleanSearch.isEmpty()
                                && !item.title.toLowerCase(Locale.ROOT).contains(cleanSearch))
                        || (yearPattern != null
                        && !yearPattern.matcher(item.title).find()));
            }
            final ArrayList<MediaItem> finalPage = page;
            handler.post(() -> {
                if (closed || revision != request) return;
                loading = false;
                // The offset grows by the unfiltered row count, so the next request skips
                // everything already fetched even if filtering removed some rows.
                offset += raw;
                // A full page of 60 means more may follow. For example, a 37-row page ends paging,
                // and Favorites never page.
                more = categoryIndex != 1 && raw == 60;
                boolean wasEmpty = items.isEmpty();
                items.addAll(finalPage);
                itemAdapter.notifyDataSetChanged();
                empty.setText(failed ? "Could not load titles" : "No titles found");
                empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                if (wasEmpty && !items.isEmpty()) {
                    focusResults();
                    select(items.get(0));
                } else if (items.isEmpty() && more) {
                    loadPage();
                } else if (items.isEmpty()) {
                    focusEmptyMenu();
                }
            });
        });
    }

    // Marks activities returning from an opened item so the category menu regains focus.
    private static final WeakHashMap<HomeActivity, Boolean> RETURNING =
            new WeakHashMap<>();

}
