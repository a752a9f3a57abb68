/*
 * Screen for choosing which categories of one content type are shown in the menu; the type comes
 * from the "type" extra as vod, series or live. onCreate reads the hidden set from
 * VodCatalog.rawHidden and builds a padded panel. The panel holds a title, help text, a "Show all
 * categories" button and a list backed by CategoryAdapter. Categories are then loaded by a
 * LoadCategoriesTask handed to Layouts.executor. The public fields hold this screen's state, and
 * the helper objects are all constructed with the activity itself.
 */
package tv.dorsavik.iptv;

import catalog.Category;
import common.ButtonClickListener;
import common.CategoryAdapter;
import common.CategoryClickListener;
import common.Dimens;
import common.Layouts;
import common.LoadCategoriesTask;
import common.ThemedActivity;
import core.VodCatalog;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public final class FolderVisibilityActivity extends ThemedActivity {
    /**
     * Taken from the "type" extra; onCreate finishes the activity for anything other than vod,
     * series or live, including a missing extra.
     */
    public String contentType;
    /**
     * Hidden categories for the current type, as returned by VodCatalog.rawHidden.
     */
    public HashSet<String> hiddenCategories;
    public final ArrayList<Category> entries = new ArrayList<>();
    /**
     * In television mode each side padding grows by 30% of the width left after the two 24 dp
     * paddings: at 1920 px and density 2 that is (1920 − 96) × 3 / 10 = 547, giving 595 px per
     * side. The list takes the remaining height through weight 1. GuideFrames.centerPanel places
     * its outline from these paddings, so it runs after setPadding.
     */
    @Override
    public final void onCreate(Bundle state){super.onCreate(state);contentType=getIntent().getStringExtra("type");if(!Arrays.asList("vod","series","live").contains(contentType)){finish();return;}hiddenCategories=VodCatalog.rawHidden(this,contentType);LinearLayout root=Layouts.newPanel(this);root.setBackgroundColor(0xff101722);CinemaDialog.panel(root);int horizontal=Dimens.dp(this,24.0F),top=Dimens.dp(this,24.0F);int bottom=Dimens.dp(this,24.0F);UiModeManager manager=(UiModeManager)getSystemService(UI_MODE_SERVICE);if(manager.getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION){int width=getResources().getDisplayMetrics().widthPixels;int inset=((width-horizontal-horizontal)*3)/10;horizontal+=inset;}root.setPadding(horizontal,top,horizontal,bottom);String type=contentType.equals("vod")?"Movies":contentType.equals("series")?"Series":"Live TV";root.addView(Layouts.text(this,"Category visibility · "+type,22,0xfff2f6fb));root.addView(Layouts.text(this,"Select a category: ON shows it; HIDDEN removes it from the menu.",14,0xffbec9d5));Layouts.addSpacer(root,12);root.addView(Layouts.button(this,"Show all categories",new ButtonClickListener(this)),new LinearLayout.LayoutParams(-1,Dimens.dp(this,48.0F)));ListView list=new ListView(this);CategoryVisibility.styleList(list);list.setDivider(null);CategoryAdapter adapter=new CategoryAdapter(this);list.setAdapter(adapter);list.setOnItemClickListener(new CategoryClickListener(this,adapter));root.addView(list,new LinearLayout.LayoutParams(-1,0,1));GuideFrames.centerPanel(root);setContentView(root);Layouts.executor.execute(new LoadCategoriesTask(this,adapter,list));}
}
