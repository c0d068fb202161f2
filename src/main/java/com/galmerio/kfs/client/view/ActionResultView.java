/*
 * Declares four view callbacks: one takes a result code with a message, one takes an Android
 * Intent to start, one shows text and one finishes the view.
 */
package com.galmerio.kfs.client.view;

import android.content.Intent;

public interface ActionResultView {

    void showResult(int resultCode, String message);

    void startActivityIntent(Intent intent);

    void showText(String text);

    void finishView();
}
