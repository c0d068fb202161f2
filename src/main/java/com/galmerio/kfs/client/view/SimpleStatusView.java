/*
 * Sets a message and a title, shows and hides a loading dialog, and has a refresh callback.
 */
package com.galmerio.kfs.client.view;

public interface SimpleStatusView {

    void showMessage(String value);

    void showTitle(String value);

    void showLoadingDialog();

    void hideLoadingDialog();

    void onRefresh();
}
