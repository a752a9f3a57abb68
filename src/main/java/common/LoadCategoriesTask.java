package common;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;

import catalog.Category;
import tv.dorsavik.iptv.CategoryVisibility;
import tv.dorsavik.iptv.FolderVisibilityActivity;

/** Loads every category of the activity's type, hidden ones included (kind 2), then fills the list on the main thread. */
public final class LoadCategoriesTask implements Runnable {
    private final FolderVisibilityActivity activity;
    private final CategoryAdapter adapter;
    private final ListView list;
    private final int kind;

    public LoadCategoriesTask(FolderVisibilityActivity activity, CategoryAdapter adapter, ListView list, int kind) {
        this.activity = activity;
        this.adapter = adapter;
        this.list = list;
        this.kind = kind;
    }

    @SuppressWarnings("unchecked")
    @Override public void run() {
        // An empty hidden set: this screen lists the hidden categories too.
        ArrayList<Category> loaded = CategoryVisibility.categoryNames(activity, activity.contentType, new HashSet<>());
        activity.runOnUiThread(() -> {
            activity.entries.clear();
            activity.entries.addAll(loaded);
            adapter.notifyDataSetChanged();
            list.requestFocus();
        });
    }
}
