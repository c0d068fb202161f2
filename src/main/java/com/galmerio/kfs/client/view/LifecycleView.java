/*
 * Sets a title, shows and hides progress, and has a refresh callback.
 */
package com.galmerio.kfs.client.view;

public interface LifecycleView {

    void showTitle(String value);

    void showProgress();

    void hideProgress();

    void onRefresh();
}
