/*
 * Hands a list of PermissionItem objects to a view through a single callback.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.PermissionItem;

import java.util.List;

public interface SearchResultView {

    void showSearchResults(List<PermissionItem> list);
}
