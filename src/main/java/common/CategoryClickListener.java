/*
 * Choosing a row toggles that category's id in the activity's hiddenCategories, persists the whole
 * set through VodCatalog.hiddenStore under the activity's content type, and redraws the list. save
 * is also used by the "show all" button.
 */
package common;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashSet;

import core.VodCatalog;
import tv.dorsavik.iptv.FolderVisibilityActivity;

/** Choosing a row hides a shown category or shows a hidden one, and saves the set. */
public final class CategoryClickListener implements AdapterView.OnItemClickListener {
    private final FolderVisibilityActivity activity;
    private final CategoryAdapter adapter;

    public CategoryClickListener(FolderVisibilityActivity activity, CategoryAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String category = activity.entries.get(position).id;
        // remove returns false when the id was absent, so one call covers both cases: present
        // means removed (shown), absent means added (hidden).
        if (!activity.hiddenCategories.remove(category)) activity.hiddenCategories.add(category);
        save(activity);
        adapter.notifyDataSetChanged();
    }

    static void save(FolderVisibilityActivity activity) {
        // A fresh HashSet copy is stored, so later edits to the activity's set don't reach the
        // value handed to the editor. apply writes to disk asynchronously.
        VodCatalog.hiddenStore(activity).edit()
                .putStringSet(activity.contentType, new HashSet<>(activity.hiddenCategories)).apply();
    }
}
