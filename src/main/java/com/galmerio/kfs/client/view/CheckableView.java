package com.galmerio.kfs.client.view;

/**
 * Contract for an item view with a checked state that callers can both set and read.
 */
public interface CheckableView {

    void setName(String value);

    void setChecked(boolean checked);

    void setPath(String value);

    void setSize(String value);

    void setDate(String value);

    void setOwner(String value);

    void clear();

    void setType(String value);

    void onStart();

    void setTag(String value);

    void onStop();

    boolean isChecked();

    String getName();

    String getPath();

    String getSize();

    String getOwner();
}
