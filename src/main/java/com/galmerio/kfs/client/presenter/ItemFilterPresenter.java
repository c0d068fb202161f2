/*
 * Filters snapshot items for a bookmark list. An item matches when its description, or its type
 * title resolved through SnapshotHelper and the context's string resources, contains the search
 * text regardless of case.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.client.display.SnapshotHelper;
import com.galmerio.kfs.client.model.SnapshotInfo;
import com.galmerio.kfs.client.view.BookmarkListView;

import java.util.ArrayList;
import java.util.List;

public class ItemFilterPresenter {

    private BookmarkListView view;
    private Context context;

    public ItemFilterPresenter(BookmarkListView view, Context context) {
        this.view = view;
        this.context = context;
    }

    public void filterItems(String text, List<SnapshotInfo> items) {

        final List<SnapshotInfo> filteredList = new ArrayList<>();

        // The type title is the localized string for the current context, so the same text can
        // match differently under another locale. A null list updates nothing.
        if (items != null) {

            for (SnapshotInfo item : items) {

                final String name = item.getDescription().toLowerCase();

                // the type title is only looked up when the description does not match
                if (name.contains(text.toLowerCase())
                        || context.getString(SnapshotHelper.getSnapshotTypeTitle(item.getSnapshotType())).toLowerCase().contains(text.toLowerCase())) {
                    filteredList.add(item);
                }
            }

            view.showBookmarks(filteredList);
        }
    }
}
