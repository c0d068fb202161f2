/*
 * Shows an Android Drawable icon and text setters for name, path, size, date, owner, type, tag and
 * note. It also has clear and hideProgress calls.
 */
package com.galmerio.kfs.client.view;

import android.graphics.drawable.Drawable;

public interface IconDetailView {

    void showIcon(Drawable drawable);

    void setName(String value);

    void setPath(String value);

    void setSize(String value);

    void setDate(String value);

    void setOwner(String value);

    void clear();

    void setType(String value);

    void hideProgress();

    void setTag(String value);

    void setNote(String value);
}
