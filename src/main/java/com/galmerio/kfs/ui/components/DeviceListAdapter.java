/*
 * Adapts a vector of BugReport objects into rows of a MultiSelectListView, showing for each the OS
 * version and user name, a connection icon, a checked state, a sending status and a saving
 * progress. setDevices sorts and swaps the list, and getView fills recycled rows, reading
 * ReportQueue, SendingMonitor, SavingMonitor, SessionHelper and AppState on every bind. The
 * isContextMenuShown flag is shared by three paths: avatar taps set it when they start the action
 * mode, disableUpgradeButton and enableUpgradeButton flip it, and each bind uses it to enable or
 * disable the upgrade button. A USB row's upgrade button stores its item in AppState and opens
 * FirmwarePackagesScreen.
 */
package com.galmerio.kfs.ui.components;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.report.send.ReportQueue;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.ui.screens.FirmwarePackagesScreen;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class DeviceListAdapter extends BaseAdapter {

	/**
	 * Backing list that getView reads by position; getDevices returns this same vector, not a
	 * copy, so outside edits show on the next redraw.
	 */
	private Vector<BugReport> devices;
	private Activity activity;
	private MultiSelectListView listView;
	private ActionMode.Callback actionModeCallback;

	/**
	 * Called from a row's delete container click with the BugReport bound to that row.
	 */
	private OnSwipeDeleteDeviceListener deleteListener;

	/**
	 * Public and read directly as well as through getIsContextMenuShown; while true, every bound
	 * row's upgrade button is disabled and avatar taps do not start another action mode.
	 */
	public boolean isContextMenuShown = false;
	/**
	 * Set by the first avatar tap or by setActionMode; each later avatar tap invalidates it so the
	 * callback can refresh after the checked set changes.
	 */
	private ActionMode actionMode;

	public interface OnSwipeDeleteDeviceListener {
		void onSwipeDeleteDevice(BugReport item);
	}

	public DeviceListAdapter(Activity activity, MultiSelectListView listView,
							 OnSwipeDeleteDeviceListener deleteListener) {

		this.activity = activity;
		this.listView = listView;
		this.devices = new Vector<BugReport>();
		this.deleteListener = deleteListener;

	}

	public Vector<BugReport> getDevices() {
		return devices;
	}

	/**
	 * Sorts the incoming vector in place with sortDevices before it becomes the backing list, then
	 * redraws every row.
	 */
	public void setDevices(Vector<BugReport> devices) {

		synchronized (devices) {
			sortDevices(devices);

			// This empties the previous vector before the reference is swapped, unless the same
			// vector is passed back. Anyone still holding the old list will see it become empty.
			if (this.devices != devices) {
				this.devices.clear();
			}
			this.devices = devices;
			notifyDataSetChanged();

		}
	}

	@Override
	public int getCount() {
		return devices.size();
	}

	@Override
	public BugReport getItem(int position) {
		// Throws ArrayIndexOutOfBoundsException for a position outside 0 to getCount() - 1.
		return devices.elementAt(position);
	}

	/**
	 * Replaces the element without calling notifyDataSetChanged, so the row keeps its old contents
	 * until the next redraw.
	 */
	public void setItemAt(int position, BugReport item) {
		devices.setElementAt(item, position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list is re-sorted or replaced.
		return position;
	}

	/**
	 * Orders first by ConnectionType ordinal, so types declared earlier in the enum come first,
	 * then case-insensitively by getSortKey; for two rows of the same type, "7.1 devA" sorts
	 * before "8.0 devB".
	 */
	private void sortDevices(Vector<BugReport> devices) {
		Collections.sort(devices, new Comparator() {

			@Override
			public int compare(Object lhs, Object rhs) {
				return compareDevices((BugReport) lhs, (BugReport) rhs);
			}

			// Both sort keys are built on every comparison even though they only matter when the
			// two connection types are equal.
			public int compareDevices(BugReport d1, BugReport d2) {
				BugReport.ConnectionType type1 = d1.getConnectionType();
				BugReport.ConnectionType type2 = d2.getConnectionType();
				String key1 = getSortKey(d1);
				String key2 = getSortKey(d2);
				if (type1.ordinal() < type2.ordinal()) {
					return -1;
				} else if (type1.ordinal() > type2.ordinal()) {
					return 1;
				} else {
					return key1.compareToIgnoreCase(key2);
				}
			}
		});
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up once, when a row is inflated, and cached in a ViewHolder stored as
		// the view's tag; recycled rows reuse that holder.
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.layout_device_item, null);
			holder = new ViewHolder();

			holder.modelText = (TextView) convertView.findViewById(R.id.deviceModel);
			holder.serialText = (TextView) convertView.findViewById(R.id.deviceSerial);

			holder.avatarCircle = (ImageView) convertView.findViewById(R.id.deviceAvatarCircle);
			holder.avatarIcon = (ImageView) convertView.findViewById(R.id.deviceAvatarIcon);
			holder.connectionIcon = (ImageView) convertView.findViewById(R.id.deviceConnectionIcon);

			holder.sendingIcon = (ImageView) convertView.findViewById(R.id.deviceSendingIcon);
			holder.sendingStatus = (TextView) convertView.findViewById(R.id.deviceSendingStatus);
			holder.sendingProgress = (ProgressBar) convertView.findViewById(R.id.deviceSendingProgress);

			holder.savingIcon = (ImageView) convertView.findViewById(R.id.deviceSavingIcon);
			holder.savingStatus = (TextView) convertView.findViewById(R.id.deviceSavingStatus);
			holder.savingProgress = (ProgressBar) convertView.findViewById(R.id.deviceSavingProgress);

			holder.upgradeButton = (Button) convertView.findViewById(R.id.deviceUpgradeButton);

			holder.deleteContainer = (RelativeLayout) convertView.findViewById(R.id.deleteContainer);

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Captured by the click listeners below; they are set again on every bind so a recycled
		// row acts on its current item.
		final BugReport item = getItem(position);
		holder.modelText.setText(getDeviceName(item));
		holder.serialText.setText(getDeviceSerial(item));

		// Any type other than USB, BT or WIFI hides the icon, so a recycled row does not keep an
		// icon from its last item.
		switch (item.getConnectionType()) {
			case USB:
				holder.connectionIcon.setImageResource(R.drawable.ic_usb_24dp);
				holder.connectionIcon.setVisibility(View.VISIBLE);
				break;
			case BT:
				holder.connectionIcon.setImageResource(R.drawable.ic_bluetooth_24dp);
				holder.connectionIcon.setVisibility(View.VISIBLE);
				break;
			case WIFI:
				holder.connectionIcon.setImageResource(R.drawable.ic_wifi_24dp);
				holder.connectionIcon.setVisibility(View.VISIBLE);
				break;
			default:
				holder.connectionIcon.setVisibility(View.GONE);
				break;
		}

		// Must run on every bind because a recycled row keeps the enabled state and visibility of
		// its upgrade button from the item it showed before.
		updateItemState(holder, item);

		if (item.isAttachScreenshot()) {
			holder.avatarCircle.setColorFilter(ContextCompat.getColor(activity, R.color.blue_600));
			holder.avatarIcon.setImageResource(R.drawable.ic_register_device_24dp);
		} else {
			holder.avatarIcon.setImageResource(R.drawable.ic_print_24dp);
			holder.avatarCircle.setColorFilter(ContextCompat.getColor(activity, R.color.grey_400));
		}

		// A checked row overrides the avatar chosen just above with a white check icon on a blue
		// circle.
		if (listView.isItemChecked(position)) {
			holder.avatarIcon.setImageResource(R.drawable.ic_check_white_24dp);
			// The white filter set here is cleared on the unchecked path, so a recycled row does
			// not keep its white tint on the icon.
			holder.avatarIcon.setColorFilter(ContextCompat.getColor(activity, R.color.white));
			holder.avatarCircle.setColorFilter(ContextCompat.getColor(activity, R.color.blue_600));
		} else {
			holder.avatarIcon.clearColorFilter();
		}

		holder.avatarIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first tap starts the action mode; later taps reuse the stored one.
				if (!isContextMenuShown) {
					actionMode = ((AppCompatActivity) activity).startSupportActionMode(actionModeCallback);
					isContextMenuShown = true;
				}
				// Toggles the row's checked state; while no callback is set, a tap always unchecks
				// the row.
				if (actionModeCallback != null && !listView.isItemChecked(position)) {
					listView.setItemChecked(position, true);
				} else {
					listView.setItemChecked(position, false);
				}

				if (actionMode != null) {
					actionMode.invalidate();
				}
			}
		});

		holder.deleteContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteListener.onSwipeDeleteDevice(item);
			}
		});

		// sending
		holder.sendingIcon.setVisibility(View.VISIBLE);
		// Resets the sending views before the branches below, since only some branches set each
		// view's visibility.
		holder.sendingStatus.setVisibility(View.VISIBLE);
		holder.sendingProgress.setVisibility(View.GONE);

		// With no queued reports for this item, the whole sending area is hidden and the report id
		// is not checked.
		int waitingCount = ReportQueue.countReports(item, AppState.appContext);
		if (waitingCount == 0) {
			holder.sendingIcon.setVisibility(View.GONE);
			holder.sendingStatus.setVisibility(View.GONE);

		} else {
			// Report ids not listed here hide all three sending views.
			switch (item.getReportId()) {
				case 90011:
					holder.sendingStatus.setText(activity.getResources().getString(R.string.DEVICE_STATUS_WAITING));
					holder.sendingIcon.setImageResource(R.drawable.ic_wait_24dp);
					holder.sendingProgress.setVisibility(View.VISIBLE);
					holder.sendingProgress.setIndeterminate(true);

					break;
				case 90014:
					holder.sendingIcon.setImageResource(R.drawable.ic_cloud_upload_24dp);
					holder.sendingProgress.setVisibility(View.VISIBLE);
					holder.sendingProgress.setIndeterminate(false);

					// Percentage of sent over total for this user name: 3 sent of 8 gives 37.5,
					// shown as "37.5% (3/8)" with the bar at 37; a total of 0 leaves 0 and shows
					// "0.0% (n/0)". String.format uses the default locale, so the decimal
					// separator may differ.
					float progress = 0;
					int sendingTotal = SendingMonitor.getInstance().getTotalCount(item.getUserName());
					if (waitingCount != 0) {
						int sendingActual = SendingMonitor.getInstance().getSentCount(item.getUserName());
						if (sendingTotal > 0) {
							progress = (float) (sendingActual) / (float) sendingTotal * 100;
						}
						String progressText = String.format("%.1f", progress) + "% (" + sendingActual + "/" + sendingTotal + ")";
						holder.sendingProgress.setProgress((int) progress);
						holder.sendingStatus.setText(progressText);
					}

					break;
				case 90012:
					// A null or empty label hides only the icon; the status text view stays
					// visible.
					String lastUpdateTime = SessionHelper.getDeviceLabel(item.getLogPath(), AppState.appContext);
					if (lastUpdateTime != null && !lastUpdateTime.isEmpty()) {
						holder.sendingIcon.setImageResource(R.drawable.ic_cloud_done_24dp);
						holder.sendingStatus.setText(lastUpdateTime);
					} else {
						holder.sendingIcon.setVisibility(View.GONE);
					}
					break;
				case 90013:
					int retryCount = item.getRetryCount();
					// The error icon is hidden when retry count 901 comes with autoStart off, or
					// whenever notifications are enabled.
					if ((retryCount == 901 && !AppState.autoStart) || AppState.notificationsEnabled) {
						holder.sendingIcon.setVisibility(View.GONE);
					} else {
						holder.sendingIcon.setImageResource(R.drawable.ic_error_24dp);
					}
					holder.sendingProgress.setVisibility(View.GONE);

					// The retry count picks the status string; any value not listed hides icon,
					// text and bar.
					switch (retryCount) {
						case 900:
							holder.sendingStatus.setText(activity.getResources().getString(R.string.HTTP_STATUS_CODE_400));
							break;
						case 901:
							// For 901 the text is hidden on a broader condition than the icon
							// above: autoStart off or notifications on.
							if (!AppState.autoStart || AppState.notificationsEnabled) {
								holder.sendingStatus.setVisibility(View.GONE);
							} else {
								holder.sendingStatus.setText(activity.getResources().getString(R.string.HTTP_STATUS_CODE_401));
							}
							break;
						case 902:
							holder.sendingStatus.setText(activity.getResources().getString(R.string.HTTP_STATUS_CODE_403));
							break;
						case 903:
							holder.sendingStatus.setText(activity.getResources().getString(R.string.HTTP_STATUS_CODE_404));
							// For 903 an item that attaches a screenshot hides both icon and text.
							if (item.isAttachScreenshot()) {
								holder.sendingIcon.setVisibility(View.GONE);
								holder.sendingStatus.setVisibility(View.GONE);
							}
							break;
						case 904:
							holder.sendingStatus.setText(activity.getResources().getString(R.string.HTTP_STATUS_CODE_405));
							break;
						case 905:
							holder.sendingStatus.setText(activity.getResources().getString(R.string.HTTP_STATUS_CODE_500));
							break;
						case 906:
							holder.sendingStatus.setText(activity.getResources().getString(R.string.HTTP_STATUS_CODE_701));
							break;
						default:
							holder.sendingIcon.setVisibility(View.GONE);
							holder.sendingStatus.setVisibility(View.GONE);
							holder.sendingProgress.setVisibility(View.GONE);
							break;
					}
					break;
				default:
					holder.sendingIcon.setVisibility(View.GONE);
					holder.sendingStatus.setVisibility(View.GONE);
					holder.sendingProgress.setVisibility(View.GONE);
					break;
			}
		}

		// saving
		if (SavingMonitor.getInstance().isRetrieving) {
			// Only the row whose user name equals the device being retrieved shows saving
			// progress; every other row hides it.
			if (SavingMonitor.getInstance().getRetrievingDev().equals(item.getUserName())) {
				holder.savingIcon.setVisibility(View.VISIBLE);
				holder.savingIcon.setImageResource(R.drawable.ic_processing_24dp);

				holder.savingStatus.setVisibility(View.VISIBLE);
				holder.savingProgress.setVisibility(View.VISIBLE);
				holder.savingProgress.setIndeterminate(false);

				// Same formula as sending, but the counts come from SavingMonitor without a user
				// name: 5 of 20 shows "25.0% (5/20)" and sets the bar to 25.
				int savingTotal = SavingMonitor.getInstance().getTotalCount();
				// When the total is 0, the bar and text are reset.
				if (savingTotal > 0) {
					int savingActual = SavingMonitor.getInstance().getActualCount();
					float progress = (float) (savingActual) / (float) savingTotal * 100;
					String progressText = String.format("%.1f", progress) + "% (" + savingActual + "/" + savingTotal + ")";
					holder.savingProgress.setProgress((int) progress);
					holder.savingStatus.setText(progressText);
				} else {
					holder.savingProgress.setProgress(0);
					holder.savingStatus.setText("");
				}
			} else {
				holder.savingIcon.setVisibility(View.GONE);
				holder.savingStatus.setVisibility(View.GONE);
				holder.savingProgress.setVisibility(View.GONE);
			}
		} else {
			holder.savingIcon.setVisibility(View.GONE);
			holder.savingStatus.setVisibility(View.GONE);
			holder.savingProgress.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds the looked-up child views of one inflated row so binding avoids repeated findViewById
	 * calls.
	 */
	static class ViewHolder {
		TextView modelText;
		TextView serialText;

		ImageView avatarCircle;
		ImageView avatarIcon;
		ImageView connectionIcon;

		ImageView sendingIcon;
		TextView sendingStatus;
		ProgressBar sendingProgress;

		ImageView savingIcon;
		TextView savingStatus;
		ProgressBar savingProgress;

		Button upgradeButton;

		RelativeLayout deleteContainer;
	}

	/**
	 * The enabled state follows isContextMenuShown and the visibility follows the connection type;
	 * both are set every time because rows are recycled.
	 */
	private void updateItemState(ViewHolder viewHolder, BugReport item) {
		if (isContextMenuShown) {
			lockUpgradeButton(viewHolder);
		} else {
			unlockUpgradeButton(viewHolder);
		}
		// only USB-connected devices offer the upgrade button
		if (item.getConnectionType() == BugReport.ConnectionType.USB) {
			showUpgradeButton(viewHolder);
			setUpgradeClickListener(viewHolder.upgradeButton, item);
		} else {
			hideUpgradeButton(viewHolder);
		}
	}

	/**
	 * Sets the flag and redraws every row, so each upgrade button is bound again in its disabled
	 * state.
	 */
	public void disableUpgradeButton() {
		isContextMenuShown = true;
		notifyDataSetChanged();
	}

	/**
	 * Clears the flag and redraws, enabling the upgrade button on every USB row.
	 */
	public void enableUpgradeButton() {
		isContextMenuShown = false;
		notifyDataSetChanged();
	}

	private void showUpgradeButton(ViewHolder viewHolder) {
		viewHolder.upgradeButton.setVisibility(View.VISIBLE);
	}

	private void hideUpgradeButton(ViewHolder viewHolder) {
		viewHolder.upgradeButton.setVisibility(View.GONE);
	}

	private void lockUpgradeButton(ViewHolder viewHolder) {
		viewHolder.upgradeButton.setEnabled(false);
	}

	private void unlockUpgradeButton(ViewHolder viewHolder) {
		viewHolder.upgradeButton.setEnabled(true);
	}

	/**
	 * Stores the item as both AppState.selectedItem and AppState.lastItem before starting
	 * FirmwarePackagesScreen with the "SELECT_MODE" action, so that screen can read the chosen
	 * device from AppState.
	 */
	private void setUpgradeClickListener(Button upgradeButton, final BugReport item) {
		upgradeButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				AppState.selectedItem = item;
				AppState.lastItem = item;
				Intent intent = new Intent("SELECT_MODE", null, activity, FirmwarePackagesScreen.class);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Every row reports itself enabled, so the list delivers clicks and checks for all positions.
	 */
	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Avatar taps pass this callback to startSupportActionMode, and while it is null a tap can
	 * only uncheck a row.
	 */
	public void setContextMenuCallback(ActionMode.Callback callback) {
		this.actionModeCallback = callback;
	}

	/**
	 * Replaces the stored mode that avatar taps invalidate.
	 */
	public void setActionMode(ActionMode actionMode) {
		this.actionMode = actionMode;
	}

	public ActionMode getActionMode() {
		return actionMode;
	}

	public boolean getIsContextMenuShown() {
		return isContextMenuShown;
	}

	/**
	 * Concatenation with "" turns a null OS version into the text "null" instead of throwing; for
	 * OS "7.1" and user "devA" the key is "7.1 devA".
	 */
	private static String getSortKey(BugReport bugReport) {
		return "" + bugReport.getOsVersion() + " " + bugReport.getUserName();
	}

	/**
	 * The row's model line shows the OS version, and the serial line below shows the user name.
	 */
	private static String getDeviceName(BugReport bugReport) {
		return bugReport.getOsVersion();
	}

	private static String getDeviceSerial(BugReport bugReport) {
		return bugReport.getUserName();
	}

}
