package com.galmerio.kfs.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.ui.event.TaskEvent;

/**
 * Base popup class.
 *
 */
public class PopupBase extends Dialog {

	public PopupBase(Context context) {
		super(context);
	}

	/**
	 * Dismisses the popup and passes the event on to the dialog listener.
	 *
	 * @param taskEvent which TaskEvent this event is.
	 */
	protected void notifyPopupEvent(TaskEvent taskEvent) {
		this.dismiss();
		// Dismisses first, then calls the shared listener; AppState.dialogListener must not be
		// null.
		AppState.dialogListener.onTaskResult(taskEvent);
	}
	/**
	 * Gets the screen height of current device.
	 *
	 */
	protected int getScreenHeight() {
		WindowManager wm = (WindowManager) AppState.appContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Height of the default display, found through the application context rather than this
		// dialog.
		return display.getHeight();
	}
}
