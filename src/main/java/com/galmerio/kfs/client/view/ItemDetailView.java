/*
 * Name, path, size, owner and type each have both a setter and a getter. Date, tag, note and
 * source are set-only, and there are also clear and loading-dialog show and hide calls.
 */
package com.galmerio.kfs.client.view;

public interface ItemDetailView {

    void setName(String value);

    void setPath(String value);

    void setSize(String value);

    void setDate(String value);

    void setOwner(String value);

    void clear();

    void setType(String value);

    String getName();

    void setTag(String value);

    String getPath();

    void setNote(String value);

    String getSize();

    void setSource(String value);

    String getOwner();

    String getType();

    void hideLoadingDialog();

    void showLoadingDialog();
}
