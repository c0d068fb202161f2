/*
 * Accepts a title, an enabled flag, an Intent, and loading, refresh and dismiss calls. It also
 * exposes three String getters that read input back from the view.
 */
package com.galmerio.kfs.client.view;

import android.content.Intent;

public interface ControlPanelView {

    void openIntent(Intent intent);

    void showTitle(String title);

    void setEnabled(boolean enabled);

    void dismiss();

    void showLoading();

    String getNewPassword();

    String getSubtitle();

    String getHint();

    void refresh();
}
