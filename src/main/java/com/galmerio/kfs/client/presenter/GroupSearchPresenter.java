/*
 * Drives group search for a menu-hosting view. It prepares the search menu, filters group nodes by
 * a case-insensitive match on their label, and opens the sub group screen for a chosen node after
 * storing that node in app preferences.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.galmerio.kfs.client.display.GroupPrefs;
import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.ui.activities.SubGroupActivity;
import com.galmerio.kfs.client.view.MenuHostView;
import com.galmerio.kfs.ui.components.SearchViewActionBar;
import com.galmerio.kfs.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class GroupSearchPresenter {

    private MenuHostView view;
    private Context context;

    public GroupSearchPresenter(MenuHostView view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void handleSearchMenu(SearchViewActionBar menuItem, Menu menu, MenuItem search) {
        // The view is asked to prepare the menu only when a search action bar exists; otherwise
        // the call does nothing.
        if (menuItem != null) {
            view.onMenuItemPrepared(menu, search);
        }
    }

    public void filterGroups(String text, List<GroupNode> itemsAll) {

        final List<GroupNode> filteredList = new ArrayList<>();

        // A null node list leaves the view untouched, and an empty text returns every node.
        if (itemsAll != null) {

            for (GroupNode item : itemsAll) {

                final String groupName = item.getLabel().toLowerCase();

                if (groupName.contains(text.toLowerCase())) {
                    filteredList.add(item);
                }
            }

            view.showItems(filteredList);
        }
    }

    public void openSubGroup(GroupNode selectedGroup) {

        // The selection is stored before the intent is built, so it is already written when the
        // view starts the activity.
        AppPreferences.setKfsSelectedGroupList(context, GroupPrefs.getInstance().serializeGroup(selectedGroup));

        // open sub group activity
        Intent intent = new Intent(context, SubGroupActivity.class);
        view.openIntent(intent);
    }
}
