/*
 * Wraps a menu item whose action view is a support SearchView. setSearchViewActionBar stores the
 * item, pulls out its view, widens it and binds it to the hosting activity's searchable
 * configuration. The visibility setter and the getter rely on that call having run first.
 * hideOverflow works on any menu by itself.
 */
package com.galmerio.kfs.ui.components;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

public class SearchViewActionBar {
    private Activity activity;
    private MenuItem menuItem;
    private SearchView searchView;

    public SearchViewActionBar(Activity activity) {

        this.activity = activity;
    }

    public void setSearchViewActionBar(MenuItem menuItem) {

        this.menuItem = menuItem;
        // getActionView gives null when the item has no action view; searchView then stays null
        // and the setup below is skipped.
        searchView = (SearchView) this.menuItem.getActionView();
        if (searchView != null) {
            searchView.setMaxWidth(Integer.MAX_VALUE);
            final SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
            SearchableInfo info = searchManager.getSearchableInfo(activity.getComponentName());
            searchView.setSearchableInfo(info);

        }
    }

    public void setmSearchViewVisibility(boolean isVisible) {
        menuItem.setVisible(isVisible);
    }

    public SearchView getSearchView() {

        return searchView;
    }

    /**
     * 
     * [Method Summary] hide overflow menu.
     * 
     * @param menu
     *            other action bar menu.
     * @param menuItemToBeRemained
     *            remained menu.
     */
    public void hideOverflow(Menu menu, MenuItem menuItemToBeRemained) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are compared by reference, so only that exact item stays visible.
            if (item != menuItemToBeRemained) {

                item.setVisible(false);
            }
        }
    }
}
