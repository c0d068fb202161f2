/*
 * Shows FieldSpec groups keyed by String, along with a selected key, a header and loading show and
 * hide.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.model.FieldSpec;

import java.util.LinkedHashMap;

public interface GroupedListView {

    /**
     * LinkedHashMap keeps insertion order, so an implementation can show the groups in the order
     * the caller added them.
     */
    void showGroups(LinkedHashMap<String, FieldSpec> groups, String selectedKey);

    void showHeader(String title);

    void showLoading();

    void hideLoading();
}
