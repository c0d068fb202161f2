package com.galmerio.kfs.client.view;

import com.galmerio.kfs.client.model.DeviceInfo2;

import java.util.List;

/**
 * Contract for a view that lists Integer ids and DeviceInfo2 items separately.
 */
public interface IdListView {

    void showIds(List<Integer> ids);

    void showTitle(String value);

    void showItems(List<DeviceInfo2> items);

    void setIndex(int index);

    void showSubtitle(String value);

    void showHint(String value);

    void showNote(String value);

    void showSource(String value);

    void showTarget(String value);
}
