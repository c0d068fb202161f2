/*
 * Sets a title, subtitle, index, count and enabled state, and has progress, refresh and close
 * callbacks. One getter returns a server URL as a String.
 */
package com.galmerio.kfs.client.view;

public interface IndexedTitleView {

    void setTitle(String value);

    void setEnabled(boolean enabled);

    void setIndex(int index);

    void setSubtitle(String value);

    void setCount(int count);

    void showProgress();

    void dismissProgress();

    void onRefresh();

    void onClose();

    String getServerUrl();
}
