/*
 * Builds the list row for one firmware job. The row shows an icon for the upgrade mode, the job
 * name, a status text, a zero-padded request ID, and optional icons for the job status and the
 * result upload state. getView inflates a new layout on each call. An icon helper that returns 0
 * makes its image view invisible while keeping its space.
 */
package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.model.FirmwareJob;

public class TaskItem {
	private final int idLength = 4;
	Context context;
	FirmwareJob task;
	public TaskItem(Context context, FirmwareJob task) {
		this.context = context;
		this.task = task;
	}
	
	public View getView() {
		View view;
		// With a null parent, the layout_ attributes on the XML root are not applied.
		view = LayoutInflater.from(this.context).inflate(R.layout.layout_task_item, null);
		
		ImageView taskIcon = (ImageView) view.findViewById(R.id.taskIcon);
		TextView taskName = (TextView) view.findViewById(R.id.taskName);
		ImageView taskStatusIcon = (ImageView) view.findViewById(R.id.taskStatusIcon);
		TextView taskStatus = (TextView) view.findViewById(R.id.taskStatus);
		ImageView taskResponseStatusIcon = (ImageView) view.findViewById(R.id.taskResultSendingStatusIcon);
		TextView taskID = (TextView) view.findViewById(R.id.taskID);

		if (this.task.getUpgradeMode().equals(FirmwareJob.UpgradeMode.MAINTENANCE_MODE)) {
			taskIcon.setImageResource(R.drawable.ic_maintenance_mode_24dp);
		} else {
			taskIcon.setImageResource(R.drawable.ic_fw_upgrade_24dp);
		}
		taskName.setText(task.getJobName());
		taskStatus.setText(getStatus(this.task));
		taskID.setText(fixedLengthString(this.task.getRequestId(), idLength));
		int statusResId = getStatusIconRes(this.task);
		if (statusResId == 0) {
			taskStatusIcon.setVisibility(View.INVISIBLE);
		} else {
			taskStatusIcon.setVisibility(View.VISIBLE);
			taskStatusIcon.setImageResource(statusResId);
		}
		int responseStatusResId = getResultIconRes(this.task);
		if (responseStatusResId == 0) {
			taskResponseStatusIcon.setVisibility(View.INVISIBLE);
		} else {
			taskResponseStatusIcon.setVisibility(View.VISIBLE);
			taskResponseStatusIcon.setImageResource(responseStatusResId);
		}

		return view;
	}
	
	private int getStatusIconRes(FirmwareJob task) {
		switch (task.getStatusCode()) {
		case 800:
			// 800 gives no icon, the same as any unlisted code.
			return 0;
		case 801:
			return R.drawable.ic_wait_24dp;
		case 802:
			return R.drawable.ic_processing_24dp;
		case 803:
			return R.drawable.ic_check_circle_24dp;
		case 804:
			return R.drawable.ic_error_24dp;
		}
		return 0;
	}
	
	private int getResultIconRes(FirmwareJob task) {
		
		switch (task.getResultState()) {
		case WAITING_FOR_INTERNET:
			return R.drawable.ic_wait_24dp;
		case RESULT_SENDING_FAILED:
			return R.drawable.ic_error_24dp;
		case SENDING_RESULT:
			return R.drawable.ic_cloud_upload_24dp;
		default:
			return 0;
		}
	}

	
	
	public String getStatus(FirmwareJob task) {
		String displayTxt = "";
		// 803 shows the end date and time. 804 shows cancelled for result code 822 and error
		// otherwise. 800 shows nothing. Any other code shows the start date and time, joined by a
		// space.
		if (task.getStatusCode() == 803) {
			displayTxt = DeviceInfo.formatDate(task.getEndTimeMillis(), this.context) + " " + DeviceInfo.formatTime(task.getEndTimeMillis(), this.context);
		} else if (task.getStatusCode() == 804) {
			if (task.getResultCode() == 822) {
				displayTxt = context.getString(R.string.TASK_STATUS_CANCELLED);
			} else {
				displayTxt = context.getString(R.string.TASK_STATUS_ERROR);
			}
		} else if (task.getStatusCode() == 800) {
			displayTxt =  "";  //Not required to display date and time for newly created task
		} else {
			displayTxt = DeviceInfo.formatDate(task.getStartTimeMillis(), this.context) + " " + DeviceInfo.formatTime(task.getStartTimeMillis(), this.context);
		}
		return displayTxt;
	}

	public static String fixedLengthString(String string, int length) {
	    // The request ID must parse as an int, or parseInt throws. Padding only widens: "7"
	    // becomes "0007", "-5" becomes "-005", and "12345" stays as it is.
	    return String.format("%0"+length+"d", Integer.parseInt(string));
	}
}
