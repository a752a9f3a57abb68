package common;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;

import catalog.Category;
import tv.dorsavik.iptv.CategoryVisibility;
import tv.dorsavik.iptv.FolderVisibilityActivity;

/** Loads every category of the activity's type, hidden ones included, then fills the list on the main thread. */
public final class LoadCategoriesTask implements Runnable {
    private final FolderVisibilityActivity activity;
    private final CategoryAdapter adapter;
    private final ListView list;

    public LoadCategoriesTask(FolderVisibilityActivity activity, CategoryAdapter adapter, ListView list) {
        this.activity = activity;
        this.adapter = adapter;
        this.list = list;
    }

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
