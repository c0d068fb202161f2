/*
 * Builds a Snackbar with one action and shows it only when it is not already on screen. The bar
 * anchors to cl_container_id if the layout has that view, and to the content root otherwise.
 */
package com.galmerio.kfs.ui.components;

import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.galmerio.kfs.R;

public class SnackBar {

    public static Snackbar createSnackBar(AppCompatActivity activity, String label, String button, View.OnClickListener listener, int offset, int length) {
        Snackbar snackBar;
        View container = activity.findViewById(R.id.cl_container_id);

        if (container != null) {
            snackBar = Snackbar.make(container, label, length).setAction(button, listener);
            // offset is used as the action text color, so it must be a color int.
            snackBar.setActionTextColor(offset);

        } else {
            snackBar = Snackbar.make(activity.findViewById(android.R.id.content), label, length).setAction(button, listener);
            snackBar.setActionTextColor(offset);
        }

        return snackBar;
    }

    public static void showSnackBar(Snackbar snackBar) {
        if (snackBar != null && !snackBar.isShown()) {
            snackBar.show();
        }
    }


}
