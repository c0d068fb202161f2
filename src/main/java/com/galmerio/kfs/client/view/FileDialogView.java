/*
 * Sets a message, a title, a busy flag and an enabled flag, and has progress, dismiss and refresh
 * calls. Two String getters read input back from the dialog.
 */
package com.galmerio.kfs.client.view;

public interface FileDialogView {

    void showMessage(String value);

    void setBusy(boolean value);

    void showTitle(String value);

    void setEnabled(boolean value);

    void showProgress();

    String getCategory();

    String getSubtitle();

    void dismiss();

    void refresh();
}
