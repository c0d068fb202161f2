/*
 * Shows a file's name, size, date, owner, type, path, hint and status as text. It also has clear
 * and showEmpty, which take no arguments.
 */
package com.galmerio.kfs.client.view;

public interface FileInfoView {

    void showName(String value);

    void showSize(String value);

    void showDate(String value);

    void showOwner(String value);

    void showType(String value);

    void clear();

    void showPath(String value);

    void showEmpty();

    void showHint(String value);

    void showStatus(String value);
}
