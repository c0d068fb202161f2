/*
 * Declares display callbacks for GroupNode data, given either as a whole list or as one item. It
 * also takes a ChildGroupScope info object, title and subtitle text, progress show and hide calls
 * and an Android Intent to open.
 */
package com.galmerio.kfs.client.view;

import android.content.Intent;

import com.galmerio.kfs.client.model.GroupNode;
import com.galmerio.kfs.client.model2.ChildGroupScope;

import java.util.List;

public interface CompositeView {

    void openIntent(Intent intent);

    void showItemList(List<GroupNode> items);

    void showInfo(ChildGroupScope info);

    void showItem(GroupNode item);

    void showTitle(String value);

    void showSubtitle(String value);

    void showProgress();

    void hideProgress();
}
