/*
 * A borderless, transparent wait dialog showing a progress layout. It closes when a task event
 * arrives, which it also forwards to AppState.dialogListener, or when a background poll sees
 * AppState.cancelRequested become false.
 */
package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskListener;

public class PopupWait extends PopupBase implements TaskListener {

	private TaskListener taskListener;
	
	public PopupWait(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		/* Hide the title bar and make the background transparent */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title bar is removed above before any content view is set, since a window feature
		// must be requested first.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		/* Set the content view */
		setContentView(R.layout.activity_circle);
	}
	
	public TaskListener getTaskListener() {
		return taskListener;
	}

	public void setTaskListener(TaskListener taskListener) {
		this.taskListener = taskListener;
	}
	
	@Override
	public void taskEvent(TaskEvent e) {
		notifyPopupEvent(e);
	}
	
	public void runWaitScreenHandler() {
		Thread loader;
		loader = new Thread() {
			@Override
			public void run() {
				// Checks once a second; if the flag is already false the dialog is dismissed at
				// once, and an interrupt only cuts one sleep short.
				while (AppState.cancelRequested) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				PopupWait.this.dismiss();
			}
		};
		loader.start();
	}
}
