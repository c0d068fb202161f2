package com.galmerio.kfs.client.view;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.galmerio.kfs.client.model.DeviceDetail;
import com.galmerio.kfs.client.model.DeviceDetail.DeviceOption;

import java.util.List;

/**
 * Contract for a detail screen built from DeviceDetail data, with actions on individual
 * DeviceOption entries.
 */
public interface DetailView {

    void showBitmap(Bitmap bitmap);

    void showEntries(List<DeviceDetail.Entry> entries);

    /**
     * The icon arrives as a Drawable together with a name.
     */
    void showIcon(String iconName, Drawable drawable);

    /**
     * showEntry, selectEntry, openEntry and deleteEntry each act on a single DeviceOption.
     */
    void showEntry(DeviceOption entry);

    void showName(String text);

    void selectEntry(DeviceOption entry);

    void showPath(String text);

    void openEntry(DeviceOption entry);

    void showDate(String text);

    void deleteEntry(DeviceOption entry);

    void showSize(String text);

    void showOwner(String text);

    void showType(String text);

    void showTag(String text);

    void showNote(String text);

    void showSource(String text);

    void showTarget(String text);

    void showResult(String text);

    void showDetail(String text);

    void showSummary(String text);

    void showExtra(String text);

    void onStart();

    void onStop();
}
