/*
 * "Show all" clears the activity's hidden set, saves it through CategoryClickListener.save, then
 * calls notifyDataSetChanged on each ListView among the button's siblings so every row redraws as
 * ON. Lists nested deeper than the button's parent are not refreshed.
 */
package common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import tv.dorsavik.iptv.FolderVisibilityActivity;

/** "Show all categories": clears the type's hidden set, saves it and redraws the list beside the button. */
public final class ButtonClickListener implements View.OnClickListener {
    private final FolderVisibilityActivity activity;

    public ButtonClickListener(FolderVisibilityActivity activity) {
        this.activity = activity;
    }

    @Override public void onClick(View view) {
        activity.hiddenCategories.clear();
        CategoryClickListener.save(activity);
        ViewGroup panel = (ViewGroup) view.getParent();
        for (int i = 0; i < panel.getChildCount(); i++)
            if (panel.getChildAt(i) instanceof ListView)
                ((BaseAdapter) ((ListView) panel.getChildAt(i)).getAdapter()).notifyDataSetChanged();
    }
}
