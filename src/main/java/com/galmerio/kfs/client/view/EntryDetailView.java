/*
 * Takes a list of SessionData items and text setters for one entry's fields, such as name, path,
 * size, date and owner. It also has clear and hideProgress, but no matching showProgress.
 */
package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.SessionData;

import java.util.List;

public interface EntryDetailView {

    void showItems(List<SessionData> items);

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

    void setSource(String value);
}
