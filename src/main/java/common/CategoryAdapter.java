/*
 * Draws one row per Category in the activity's entries list. Hidden state is read from the
 * activity's hiddenCategories at draw time, so changing that set and calling notifyDataSetChanged
 * is enough to restyle the rows. Entries and the hidden set are owned by the activity; the adapter
 * only reads them.
 */
package common;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import catalog.Category;
import tv.dorsavik.iptv.FolderVisibilityActivity;

/** Rows of the activity's entries: name, count, and ON or HIDDEN; hidden rows are dimmed. */
public final class CategoryAdapter extends BaseAdapter {
    private final FolderVisibilityActivity activity;

    public CategoryAdapter(FolderVisibilityActivity activity) {
        this.activity = activity;
    }

    @Override public int getCount() { return activity.entries.size(); }
    @Override public Object getItem(int position) { return activity.entries.get(position); }
    /**
     * The position serves as the id, since entries carry no stable numeric id.
     */
    @Override public long getItemId(int position) { return position; }

    @Override public View getView(int position, View recycled, ViewGroup parent) {
        Category category = (Category) getItem(position);
        boolean hidden = activity.hiddenCategories.contains(category.id);
        // A new row is built on every call; the recycled view is not reused.
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(Dimens.dp(activity, 12), 0, Dimens.dp(activity, 12), 0);
        // -1 is MATCH_PARENT width; the height is 44 dp converted to pixels.
        row.setLayoutParams(new AbsListView.LayoutParams(-1, Dimens.dp(activity, 44)));
        row.setAlpha(hidden ? 0.5f : 1f);
        // Zero width with weight 1 lets the name take the remaining space, pushing the count and
        // state to the right edge. -2 is WRAP_CONTENT.
        row.addView(Layouts.text(activity, category.name, 16, 0xffffffff), new LinearLayout.LayoutParams(0, -2, 1));
        TextView count = Layouts.text(activity, String.valueOf(category.count), 14, 0xffbec9d5);
        count.setPadding(0, 0, Dimens.dp(activity, 16), 0);
        row.addView(count);
        row.addView(Layouts.text(activity, hidden ? "HIDDEN" : "ON", 14, hidden ? 0xffbec9d5 : 0xffffd600));
        return row;
    }
}
