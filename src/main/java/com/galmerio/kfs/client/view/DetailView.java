package com.galmerio.kfs.client.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.galmerio.kfs.client.model.DeviceDetail;
import com.galmerio.kfs.client.model.DeviceDetail.DeviceOption;

import java.util.List;

/**
 * Contract for a detail screen built from DeviceDetail data, with actions on individual
 * TonerInfo entries.
 */
public interface DetailView {

    void showBitmap(Bitmap bitmap);

    void showEntries(List<DeviceOption> entries);

    /**
     * The icon arrives as a Drawable together with a name.
     */
    void showIcon(String iconName, Drawable drawable);

    /**
     * showEntry, selectEntry, openEntry and deleteEntry each act on a single TonerInfo.
     */
    void showEntry(DeviceDetail.TonerInfo entry);

    void showName(String text);

    void selectEntry(DeviceDetail.TonerInfo entry);

    void showPath(String text);

    void openEntry(DeviceDetail.TonerInfo entry);

    void showDate(String text);

    void deleteEntry(DeviceDetail.TonerInfo entry);

    void showSize(String text);

    void showOwner(String text);

    void showType(String text);

    void showTag(String text);

    void showNote(String text);

    void showSource(String text);

    void showTarget(String text);

    void setIpAddress(String text);

    void setMacAddress(String text);

    void setConnectionStatus(String text);

    void showExtra(String text);

    void showProgress();

    void hideProgress();
}
