/*
 * Shows an Android Bitmap with its path and name, and turns loading on and off.
 */
package com.galmerio.kfs.client.view;

import android.graphics.Bitmap;

public interface ImagePreviewView {

    void showBitmap(Bitmap bitmap);

    void showImagePath(String path);

    void showImageName(String name);

    void showLoading();

    void hideLoading();
}
