/*
 * Builds a live TV browser in code: a category list, a channel list, and an overlay holding a
 * preview surface and a favorites guide. Choosing a category loads its channels on a single worker
 * thread and posts them back through the main handler. There, a revision counter drops any answer
 * that a newer request has overtaken. Selecting a channel updates the guide at once and schedules
 * the shared play runnable after a delay. Release cancels that runnable and frees the preview
 * player, and the window focus, visibility and detach callbacks start or stop the preview around
 * it.
 */
package tv.dorsavik.iptv;

import catalog.Category;
import common.Dimens;
import common.Layouts;
import core.LiveEpgPanel;
import core.LivePlayer;
import core.MediaItem;
import core.VodCatalog;
import core.XtreamApiClient;
import playback.PlayerError;
import playback.PreviewListener;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

/**
 * The live screen: [0] backdrop, [1] top bar, [2] categories, [3] channels, [4] overlay with
 * the player frame and the guide. The selected channel plays in the player frame after a short pause; OK opens
 * it full screen; a long press or MENU adds it to or removes it from the favorites.
 */
public class LiveScreen extends FrameLayout {
    /**
     * Public so other code can reach both lists, the overlay and its guide; guide is the overlay's
     * own view that the EPG panel fills.
     */
    public ListView categoryList, channelList;
    public LiveOverlay overlay;
    public ViewGroup guide;

    private final Activity activity;
    /**
     * Worker results, the delayed preview start and its cancellation all pass through this
     * main-looper handler, so the lists and adapters change on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs the category and channel loads in the order they were queued; shutdownNow on
     * detach drops queued loads and tries to interrupt a running one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ArrayList<Category> categories = new ArrayList<>();
    private final ArrayList<MediaItem> channels = new ArrayList<>();
    private final BaseAdapter categoryAdapter, channelAdapter;
    private final LiveEpgPanel epg;
    /**
     * A single Runnable instance, so removeCallbacks(play) in release and onWindowFocusChanged
     * cancels exactly the start that select or a focus return posted.
     */
    private final Runnable play = this::play;
    /**
     * The channel the list cursor last rested on; while it is null, MENU is passed on and play
     * does nothing.
     */
    private MediaItem selected;
    private LivePlayer player;
    private SurfaceHolder surface;
    /**
     * Position of the category row whose channels are shown, or -1 for none; showCategory skips
     * the position already shown, and a click sets -1 first so the same row reloads.
     */
    private int category = -1;
    /**
     * Raised for each channel load and on detach; a load posts its channels only if the counter
     * still equals the value it took, so a slower earlier load cannot overwrite a later one.
     */
    private volatile int revision;
    /**
     * Set on detach so late worker results and a delayed play return without touching the lists or
     * starting a player.
     */
    private boolean closed;

    public LiveScreen(Context context) {
        super(context);
        // The cast needs an Activity context; any other Context throws ClassCastException here.
        activity = (Activity) context;
        setBackgroundColor(0xff07111f);
        View backdrop = new View(context);
        backdrop.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0xff0b1c2d, 0xff07111f}));
        addView(backdrop, new LayoutParams(-1, -1));

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(24), 0, dp(24), 0);
        TextView title = Layouts.text(activity, "Live TV", 22, 0xffffffff);
        title.setTypeface(null, Typeface.BOLD);
        bar.addView(title);
        addView(bar, new LayoutParams(-1, dp(56)));

        categoryList = list("Live TV categories");
        categoryList.setPadding(dp(8), dp(8), dp(12), dp(8));
        categoryList.setBackground(shape(0xff1a2b40, 9));
        LayoutParams categoryLayout = new LayoutParams(dp(260), -1);
        categoryLayout.leftMargin = dp(24);
        categoryLayout.topMargin = dp(65);
        addView(categoryList, categoryLayout);

        // The channel list starts at the top; its padding keeps the rows level with the categories.
        channelList = list("Channels. MENU adds or removes a favorite");
        channelList.setPadding(dp(8), dp(73), dp(8), dp(8));
        LayoutParams channelLayout = new LayoutParams(dp(380), -1);
        // 24 + 260 places the channel list right after the category list's 24 dp margin and 260 dp
        // width.
        channelLayout.leftMargin = dp(24 + 260);
        addView(channelList, channelLayout);

        overlay = new LiveOverlay(context);
        guide = overlay.guide;
        LayoutParams overlayLayout = new LayoutParams(-1, -1);
        // The overlay starts after both lists plus a 12 dp gap: 24 + 260 + 380 + 12 = 676 dp from
        // the left.
        overlayLayout.leftMargin = dp(24 + 260 + 380 + 12);
        overlayLayout.topMargin = dp(65);
        overlayLayout.rightMargin = dp(24);
        overlayLayout.bottomMargin = dp(24);
        addView(overlay, overlayLayout);
        SurfaceView video = new SurfaceView(context);
        overlay.playerFrame.addView(video, new LayoutParams(-1, -1));
        // The holder is kept for players made later, and a player already alive gets it or loses
        // it here, so a preview started before the surface exists still reaches it.
        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                surface = holder;
                if (player != null) player.setSurface(holder);
            }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                surface = null;
                if (player != null) player.setSurface(null);
            }
        });

        // The guide must be a ScrollView whose first child is a LinearLayout; the EPG panel fills
        // that child and scrolls within the view.
        ScrollView scroll = (ScrollView) guide;
        epg = LiveEpgPanel.forFavorites(activity, (LinearLayout) scroll.getChildAt(0), scroll);
        scroll.setOnFocusChangeListener((view, focused) -> epg.focusFavorite(focused));
        // The EPG panel sees each key first; if it declines, Left on key down moves focus back to
        // the channel list, and other keys go on to default handling.
        scroll.setOnKeyListener((view, key, event) -> {
            if (epg.handleFavorite(key, event)) return true;
            if (event.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_DPAD_LEFT) return channelList.requestFocus();
            return false;
        });

        categoryAdapter = adapter(true);
        channelAdapter = adapter(false);
        categoryList.setAdapter(categoryAdapter);
        channelList.setAdapter(channelAdapter);
        // Resting the cursor on a category row loads that row's channels right away.
        categoryList.setOnItemSelectedListener(selection(this::showCategory));
        categoryList.setOnItemClickListener((parent, view, position, id) -> {
            // Setting category to -1 makes showCategory reload even when this row is already
            // shown; focus then moves to the channels.
            Runnable open = () -> { category = -1; showCategory(position); channelList.requestFocus(); };
            // Row 0 is All and has no Category, so it opens directly; otherwise openCategory
            // returns false when no prompt is needed and the list opens now, or true after showing
            // a PIN prompt that runs open once the PIN is right.
            Category chosen = position == 0 ? null : categories.get(position - 1);
            if (chosen == null || !ParentalControl.openCategory(activity, "live", chosen.id, chosen.name, open)) open.run();
        });
        // select ignores the channel already selected, so the preview does not restart for the
        // same channel.
        channelList.setOnItemSelectedListener(selection(position -> select(channels.get(position))));
        channelList.setOnItemClickListener((parent, view, position, id) -> {
            // The preview stops before the full-screen player starts; onWindowFocusChanged brings
            // it back once this window has focus again.
            release();
            PlayerActivity.open(activity, channels.get(position), null);
        });
        // Returning true consumes the long press, so the row's click and its full-screen player do
        // not follow.
        channelList.setOnItemLongClickListener((parent, view, position, id) -> {
            toggleFavorite(channels.get(position));
            return true;
        });
        channelList.setOnKeyListener((view, key, event) -> {
            // Left goes back to the chosen category's row, not the one level with the channel.
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) return event.getAction() != KeyEvent.ACTION_DOWN || categoryList.requestFocus();
            // MENU is consumed on both key down and key up but acts only on down, so one press
            // toggles once; with no channel selected, the key falls through.
            if (key != KeyEvent.KEYCODE_MENU || selected == null) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) toggleFavorite(selected);
            return true;
        });

        // Row 0 (All) is queued before the category names, so the worker loads all channels first.
        showCategory(0);
        worker.execute(() -> {
            ArrayList<Category> loaded;
            try {
                loaded = CategoryVisibility.categoryNames(activity, "live", VodCatalog.rawHidden(activity, "live"));
            } catch (Exception ignored) {
                // A failed load leaves the All row as the only category.
                loaded = new ArrayList<>();
            }
            ArrayList<Category> result = loaded;
            handler.post(() -> {
                if (closed) return;
                // Names are appended after All, which is why every lookup uses position - 1 into
                // this list.
                categories.addAll(result);
                categoryAdapter.notifyDataSetChanged();
            });
        });
    }

    /** Position 0 is All; the others are the visible live categories. */
    private void showCategory(int position) {
        // Skipping the row already shown keeps repeated selection events from reloading the same
        // channels.
        if (position == category) return;
        category = position;
        categoryAdapter.notifyDataSetChanged();
        // Position 0 passes an empty id, the All case.
        String id = position == 0 ? "" : categories.get(position - 1).id;
        // The counter rises before the load is queued, so any earlier load still pending sees a
        // different value and drops its result; scrolling from row 1 to row 3 queues three loads,
        // and only the last one's channels appear.
        int request = ++revision;
        worker.execute(() -> {
            ArrayList<MediaItem> loaded;
            try {
                loaded = VodCatalog.page(activity, "live", id, "", 1000, 0);
            } catch (Exception ignored) {
                // A failed load clears the list rather than leaving the previous category's
                // channels.
                loaded = new ArrayList<>();
            }
            ArrayList<MediaItem> result = loaded;
            handler.post(() -> {
                if (closed || revision != request) return;
                channels.clear();
                channels.addAll(result);
                channelAdapter.notifyDataSetChanged();
            });
        });
    }

    /** Shows the channel's programmes now and plays it once the selection rests for 600 ms. */
    private void select(MediaItem channel) {
        // The same channel arriving again neither reselects nor restarts its preview.
        if (channel == selected) return;
        selected = channel;
        // Cancels a start still waiting and stops the current preview, so only the channel the
        // cursor rests on plays; passing three channels within 600 ms starts one player.
        release();
        epg.selectFavorite(channel);
        handler.postDelayed(play, 600);
    }

    private void play() {
        XtreamApiClient client = XtreamApiClient.from(activity);
        // Runs after the delay; a null surface is accepted because the surface callback hands the
        // player its holder later.
        if (closed || selected == null || client == null) return;
        LivePlayer current = new LivePlayer(activity, surface, false);
        // player is set before the listener is added, so onError can tell whether it is still
        // current; an error from a player already replaced does nothing.
        player = current;
        current.addPreviewListener(new PreviewListener() {
            @Override public void onRendered() {}
            @Override public void onError(PlayerError error) { if (player == current) release(); }
        });
        try {
            current.play(0L, client.streamUrl("live", selected.id, selected.streamId), client.userAgent);
            current.prepare();
            current.start();
        } catch (Exception failed) {
            // A failed start drops the player, which lets the next selection or focus return try
            // again.
            release();
        }
    }

    private void release() {
        // Cancelling first means a release during the 600 ms wait also keeps the preview from
        // starting; with no player, only the cancel happens.
        handler.removeCallbacks(play);
        if (player != null) player.release();
        player = null;
    }

    private void toggleFavorite(MediaItem channel) {
        // Reads the stored state and writes the opposite; the adapter then rebinds so the row's
        // star follows.
        boolean favorite = !VodCatalog.isFavorite(activity, channel);
        VodCatalog.setFavorite(activity, channel, favorite);
        Toast.makeText(activity, favorite ? "Added to Favorites" : "Removed from Favorites", Toast.LENGTH_SHORT).show();
        channelAdapter.notifyDataSetChanged();
    }

    /** Back from the full-screen player (or a dialog): the selected channel plays here again. */
    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // Only when nothing plays, such as after the row click or the visibility callback released
        // the player; removing first leaves a single pending start.
        if (focused && !closed && selected != null && player == null) {
            handler.removeCallbacks(play);
            handler.postDelayed(play, 600);
        }
    }

    /** Nothing plays while the window is hidden (another activity on top, or the app left). */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) release();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // closed and the revision bump make any worker result still in flight return unused; every
        // pending post on the handler is dropped before the worker stops.
        closed = true;
        revision++;
        release();
        handler.removeCallbacksAndMessages(null);
        worker.shutdownNow();
    }

    /**
     * Adapts a position consumer to a selection listener; nothing happens when the selection is
     * lost, so the last channel stays selected.
     */
    private static AdapterView.OnItemSelectedListener selection(IntConsumer then) {
        return new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { then.accept(position); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        };
    }

    /** Category rows show their counts and mark the chosen one; channel rows star the favorites. */
    private BaseAdapter adapter(boolean categoryRows) {
        return new BaseAdapter() {
            // Category lists get one extra row, All at position 0.
            @Override public int getCount() { return categoryRows ? categories.size() + 1 : channels.size(); }
            @Override public Object getItem(int position) { return position; }
            // A channel row's id is its channel's, so another channel on the same row fires a selection.
            @Override public long getItemId(int position) { return categoryRows ? position : channels.get(position).id.hashCode(); }
            @Override public View getView(int position, View recycled, ViewGroup parent) {
                // The recycled view is never reused, so each notifyDataSetChanged rebuilds every
                // visible row with the current star and bold state.
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(10), 0, dp(10), 0);
                row.setLayoutParams(new AbsListView.LayoutParams(-1, dp(40)));
                String name, mark;
                if (categoryRows) {
                    name = position == 0 ? "All" : categories.get(position - 1).name;
                    mark = position == 0 ? "" : String.valueOf(categories.get(position - 1).count);
                } else {
                    name = channels.get(position).title;
                    // The favorite state is looked up on each bind, so toggleFavorite only has to
                    // notify this adapter.
                    mark = VodCatalog.isFavorite(activity, channels.get(position)) ? "★" : "";
                }
                TextView text = Layouts.text(activity, name, 14, 0xffffffff);
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.END);
                // Bold follows the category field, so showCategory notifies the adapter after
                // changing it.
                if (categoryRows && position == category) text.setTypeface(null, Typeface.BOLD);
                row.addView(text, new LinearLayout.LayoutParams(0, -2, 1f));
                TextView end = Layouts.text(activity, mark, 13, categoryRows ? 0xffffffff : 0xffffd600);
                row.addView(end);
                return row;
            }
        };
    }

    /**
     * Both lists share this look: a transparent 2 dp gap between rows and a rounded, outlined
     * selector drawn behind the row.
     */
    private ListView list(String description) {
        ListView list = new ListView(activity);
        list.setContentDescription(description);
        list.setVerticalScrollBarEnabled(false);
        list.setDivider(new ColorDrawable(0x00000000));
        list.setDividerHeight(dp(2));
        GradientDrawable cursor = shape(0xff2a4058, 6);
        // Math.max keeps the outline at least 1 px even if dp(1) comes out as 0.
        cursor.setStroke(Math.max(1, dp(1)), 0xffffd600);
        list.setSelector(cursor);
        list.setDrawSelectorOnTop(false);
        return list;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private int dp(float value) {
        return Dimens.dp(activity, value);
    }
}
