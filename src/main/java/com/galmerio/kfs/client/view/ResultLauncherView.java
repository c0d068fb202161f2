/*
 * Starts an Android Intent together with an int request code.
 */
package com.galmerio.kfs.client.view;

import android.content.Intent;

public interface ResultLauncherView {

    void startForResult(Intent intent, int requestCode);
}
