/*
 * Shows the files kept for the device in AppState.lastItem as one list, with reports sorted by
 * timestamp followed by photos sorted by timestamp, and feeds them to a FileListAdapter. Loading
 * runs off the main thread, through an AsyncTask on resume or a joined worker thread on reload,
 * and the adapter is updated on the main thread. A long press starts a contextual action mode that
 * recolors the status bar and tabs, hides the FAB and offers delete or send for the checked rows.
 * Ending that mode restores the colors and reloads the list. Plain taps open photos in
 * PhotoViewScreen and other files through a chooser. Task events refresh one row or the whole
 * list, and search filters the reloaded list by title.
 */
package com.galmerio.kfs.ui.components;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.FabAnimator;
import com.galmerio.kfs.app.state.MainScreenController;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.database.PhotoHandler;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskListener;
import com.galmerio.kfs.ui.event.TaskResultListener;
import com.galmerio.kfs.ui.screens.DeviceDetailsScreen;
import com.galmerio.kfs.ui.screens.PhotoViewScreen;

import java.io.File;
import java.util.Vector;

public class DeviceDataTabFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
		TaskListener, FileListAdapter.OnSwipeDeleteReportFileListener,
		DeviceDetailsScreen.OnSearchActionBarListener {
	private ActionMode actionMode;
	private ActionMode.Callback actionModeCallback;
	/**
	 * Set in onCreateActionMode and cleared in onDestroyActionMode; it decides whether a tap
	 * toggles selection or opens the file, and whether a long press starts the mode or toggles
	 * select-all.
	 */
	private boolean contextMenuActive = false;
	/**
	 * taskEvent drops every event while this is false.
	 */
	private boolean resumed;
	private FabAnimator tabsController;
	private TabLayout tabLayout;
	FileListAdapter fileAdapter;
	/**
	 * After a load this holds reports first and then photos; background threads assign it and the
	 * main thread reads it.
	 */
	Vector<FileRecord> reportFiles;
	Vector<FileRecord> photoFiles;
	private FileListAdapter.OnSwipeDeleteReportFileListener swipeDeleteListener;
	ReportHandler reportLoader;
	PhotoHandler photoLoader;
	MultiSelectListView fileListView;
	private Toast unavailableToast;
	/**
	 * Saved when the action mode is created and restored when it is destroyed, on API 21 and later
	 * only.
	 */
	private int originalStatusBarColor;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_file_list, container,
				false);
		reportLoader = new ReportHandler(getActivity()
				.getApplicationContext());
		photoLoader = new PhotoHandler(getActivity()
				.getApplicationContext());
		getActivity().getActionBar();

		fileListView = (MultiSelectListView) view.findViewById(R.id.listView);

		// Swipe deletes come back to this fragment and go through the same confirmation dialog as
		// the menu delete.
		swipeDeleteListener = this;
		fileAdapter = new FileListAdapter(getActivity(), fileListView,
				swipeDeleteListener);

		fileListView.setEmptyView(view.findViewById(R.id.emptyView));
		fileListView.setOnItemClickListener(this);
		fileListView.setOnItemLongClickListener(this);
		fileListView.setAdapter(fileAdapter);

		tabsController = new FabAnimator((AppCompatActivity) getActivity());
		tabsController.initFab();

		// Built once so openFile can skip showing it while it is already on screen, which keeps
		// repeated taps from queuing toasts.
		unavailableToast = Toast.makeText(
				getActivity().getApplicationContext(),
				getString(R.string.DEVICE_INFO_BROWSER_UNAVAILABLE),
				Toast.LENGTH_SHORT);

		actionModeCallback = new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				// Window.getStatusBarColor and setStatusBarColor exist only from API 21, so older
				// devices keep their colors.
				if (Build.VERSION.SDK_INT >= 21) {
					originalStatusBarColor = getActivity().getWindow()
							.getStatusBarColor();
					getActivity()
							.getWindow()
							.setStatusBarColor(
									ContextCompat.getColor(getActivity(), R.color.orange_700));
				}
				tabLayout = (TabLayout) getActivity()
						.findViewById(R.id.tabs);
				tabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.app_accent_color));
				tabsController.toggleFab(View.GONE);
				getActivity().getMenuInflater().inflate(
						R.menu.menu_file_options, menu);
				contextMenuActive = true;
				return true;
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// With rows checked, the title is the count, so 3 checked rows give the title "3".
				// With none checked, the title is cleared and delete and send are disabled.
				if (fileListView.getCheckedCount() > 0) {
					menu.findItem(R.id.deleteItem).setEnabled(true);
					menu.findItem(R.id.sendFile).setEnabled(true);
					mode.setTitle(String.valueOf(fileListView.getCheckedCount()));
				} else {
					mode.setTitle(getString(R.string.EMPTY_STRING));
					menu.findItem(R.id.deleteItem).setEnabled(false);
					menu.findItem(R.id.sendFile).setEnabled(false);
				}
				return true;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode,
					MenuItem item) {
				// Collects the checked rows in list order, so the first element is the topmost
				// checked row.
				Vector<FileRecord> reports = new Vector<FileRecord>();
				SparseBooleanArray checked = fileListView
						.getCheckedItemPositions();
				for (int i = 0; i < fileListView.getCount(); i++) {
					if (checked.get(i))
						reports.add(fileAdapter.getItem(i));
				}
				// When nothing is checked neither action runs, but the mode is still finished
				// below.
				if (!reports.isEmpty()) {
					switch (item.getItemId()) {
					case R.id.deleteItem:
						confirmDelete(reports);

						break;
					case R.id.sendFile:
						// Send replaces the shared AppState.recordList with the selection. Event
						// code 9 carries the file name of the first selected record, and
						// cancelRequested is cleared before the listener taken from
						// MainScreenController gets the event.
						AppState.recordList.removeAllElements();
						String deviceName = reports.firstElement().getFileName();
						AppState.recordList.addAll(reports);
						TaskEvent event = new TaskEvent(9, deviceName);
						AppState.setDialogListener((TaskResultListener) MainScreenController
								.refreshDeviceStatus());
						AppState.cancelRequested = false;
						AppState.dialogListener.onTaskResult(event);
						break;
					}
				}
				// Finishing the mode after either action triggers onDestroyActionMode, which
				// clears the selection and reloads.
				mode.finish();
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				if (Build.VERSION.SDK_INT >= 21) {
					getActivity()
						.getWindow()
						.setStatusBarColor(originalStatusBarColor);
				}
				tabLayout = (TabLayout) getActivity()
						.findViewById(R.id.tabs);
				tabLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.tab_color));
				// The FAB comes back only while SavingMonitor reports no retrieval in progress.
				if (!SavingMonitor.getInstance().isRetrieving)
					tabsController.toggleFab(View.VISIBLE);
				// The flag guard makes the selection reset and reload run once per mode.
				if (contextMenuActive) {
					contextMenuActive = false;
					fileAdapter.setShownContextMenu(false);
					setAllItemSelection(false);
					reloadList();
				}
			}

		};
		fileAdapter.setContextMenuCallback(actionModeCallback);

		return view.getRootView();
	}

	private class PopulateFilesTask extends
			AsyncTask<Void, Void, Vector<FileRecord>> {

		@Override
		protected void onPreExecute() {
			// The empty view is hidden during the load so it does not show before the data
			// arrives.
			fileListView.getEmptyView().setVisibility(View.INVISIBLE);
		}

		@Override
		protected Vector<FileRecord> doInBackground(Void... params) {
			Log.d("saving-bugs ", "populateList() called");
			reportFiles = reportLoader.listReports(AppState.lastItem);
			ReportHandler.sortByTimestamp(reportFiles);
			photoFiles = photoLoader.getPhotos(AppState.lastItem);
			ReportHandler.sortByTimestamp(photoFiles);
			reportFiles.addAll(photoFiles);
			// Runs on the background thread and may delete the first record's file before the list
			// is shown.
			removeStaleFirstFile();
			return reportFiles;
		}

		@Override
		protected void onPostExecute(Vector<FileRecord> result) {
			fileListView.getEmptyView().setVisibility(View.VISIBLE);
			fileAdapter.setFiles(result);
			fileAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded on every resume, and the options menu is rebuilt in a posted
		// runnable.
		new PopulateFilesTask().execute();
		resumed = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				getActivity().supportInvalidateOptionsMenu();
			}
		});
	}

	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}

	/**
	 * Runs the load on a new thread and joins it, so the caller blocks until loading ends, then
	 * posts the adapter update to the main thread. Unlike the other loaders it does not call
	 * removeStaleFirstFile.
	 */
	private synchronized void reloadList() {
		Thread threadChain = new Thread() {
			@Override
			public void run() {
				Log.d("saving-bugs", "populateList() called");
				reportFiles = reportLoader.listReports(AppState.lastItem);
				ReportHandler.sortByTimestamp(reportFiles);
				photoFiles = photoLoader.getPhotos(AppState.lastItem);
				ReportHandler.sortByTimestamp(photoFiles);
				reportFiles.addAll(photoFiles);
			}
		};
		threadChain.start();
		try {
			threadChain.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The posted runnable uses this captured reference, so a later reassignment of reportFiles
		// does not change what it shows.
		final Vector<FileRecord> loaded = reportFiles;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				fileAdapter.setFiles(loaded);
				fileAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onSwipeDeleteReportFile(FileRecord item) {
		Vector<FileRecord> reports = new Vector<FileRecord>();
		// A null item is ignored and no dialog appears.
		if (item != null) {
			reports.add(item);
			confirmDelete(reports);
		}
	}

	/**
	 * Only the first record is checked. When no retrieval is running and the file found by its
	 * checksum has size 0, that file is deleted and the row is dropped.
	 */
	private void removeStaleFirstFile() {
		if (reportFiles.size() > 0
				&& !SavingMonitor.getInstance().isRetrieving) {
			File thisReportFile = FileHandler.existingFile(reportFiles.get(0)
					.getChecksum());
			if (FileHandler.fileSize(thisReportFile) == 0) {
				thisReportFile.delete();
				reportFiles.remove(0);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		registerForContextMenu(fileListView);
	}

	/**
	 * Acts only while the adapter reports the mode as shown, and finishes the adapter's own action
	 * mode.
	 */
	public void dismissContextualActionBar() {
		if (fileAdapter.getIsContextMenuShown()) {
			actionMode = fileAdapter.getActionMode();
			actionMode.finish();
		}
	}

	public boolean isContextualActionBarActive() {
		if (fileAdapter != null) {
			return fileAdapter.getIsContextMenuShown();
		}
		return false;
	}

	private void confirmDelete(final Vector<FileRecord> files) {
		// The dialog is posted to the UI thread. Deletion runs only from the positive button; the
		// negative button has no listener.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.questionMe(getActivity(),
						R.string.DEVICE_INFO_DELETE_CONFIRMATION,
						R.string.MENU_DELETE, R.string.STATUS_NO_BUTTON,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								deleteFiles(files);
							}
						}, null);
			}
		});
	}

	private void showProgressDialog() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Dialog.showProgressDialog(getActivity(), "");
			}
		});
	}

	/**
	 * Shows the progress dialog, then deletes every record through reportLoader on a worker
	 * thread, photos included. Dismissal is posted to the main thread, and reloadList runs on the
	 * worker, so its join blocks the worker rather than the UI.
	 */
	private void deleteFiles(final Vector<FileRecord> files) {
		showProgressDialog();
		new Thread() {
			public void run() {
				for (FileRecord item : files) {
					reportLoader.deleteReport(item);
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Dialog.dismissProgressDialog();
					}
				});
				reloadList();
			}
		}.start();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		// The first long press checks the row and starts the mode if the adapter has none. Later
		// long presses toggle select-all: 5 of 5 checked clears all, while 3 of 5 checked selects
		// all.
		if (!contextMenuActive) {
			fileListView.setItemChecked(position, true);
			if (!fileAdapter.getIsContextMenuShown()) {
				actionMode = ((AppCompatActivity) getActivity())
						.startSupportActionMode(actionModeCallback);
				fileAdapter.setShownContextMenu(true);
				fileAdapter.setActionMode(actionMode);
			}
		} else {
			if (fileListView.getCheckedCount() == fileListView.getCount())
				setAllItemSelection(false);
			else
				setAllItemSelection(true);
		}
		// invalidate reruns onPrepareActionMode, which updates the count title and the enabled
		// menu items.
		if (actionMode == null || fileAdapter.getIsContextMenuShown()) {
			actionMode = fileAdapter.getActionMode();
		}
		actionMode.invalidate();
		return true;
	}

	public void setAllItemSelection(boolean isChecked) {
		if (isChecked)
			fileListView.selectAll();
		else
			fileListView.unselectAll();
		// Rows redraw so their icons match the new selection.
		fileAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (contextMenuActive) {
			FileRecord selectedItem = fileAdapter.getItem(position);
			// Rows still being saved, matched by checksum, cannot be selected and are unchecked at
			// once.
			if (!SavingMonitor.getInstance().isStillSaving(
					selectedItem.getChecksum())) {
				ImageView icon = (ImageView) view
						.findViewById(R.id.snapshotAvatarIcon);
				// A checked row shows the check icon, and an unchecked one gets its type icon
				// back.
				if (fileListView.isItemChecked(position)) {
					icon.setImageResource(R.drawable.ic_check_white_24dp);
				} else {
					int type = fileAdapter.getReportIcon(selectedItem);
					icon.setImageResource(type);
				}
				if (actionMode == null || fileAdapter.getIsContextMenuShown()) {
					actionMode = fileAdapter.getActionMode();
				}
				actionMode.invalidate();
			} else {
				fileListView.setItemChecked(position, false);
			}

		} else {
			// Counts photo rows up to the clicked one to get its index among the listed photos.
			// Example: photos at rows 3, 4 and 5 with a click on row 5 gives index 2. This holds
			// because the viewer gets the listed photos in the same order.
			int photoItemPos = -1;
			FileRecord item = fileAdapter.getItem(position);
			// 407 marks photo entries
			if (item.getFileType() == 407) {
				for (int a = 0; a <= position; a++) {
					if (fileAdapter.getItem(a).getFileType() == 407) {
						photoItemPos++;
					}
					if (a == position) {
						// The viewer reads its index, device and photo list from these static
						// fields, so they are set before the activity starts.
						PhotoViewScreen.currentId = photoItemPos;
						PhotoViewScreen.device = AppState.lastItem;
						PhotoViewScreen.photoList = shownPhotos();
						Intent i = new Intent(getActivity()
								.getApplicationContext(),
								PhotoViewScreen.class);
						// An activity started from the application context rather than an Activity
						// needs FLAG_ACTIVITY_NEW_TASK.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivity().getApplicationContext().startActivity(i);
						break;
					}
				}
			} else if (item.getFileType() == 128
					|| item.getFileType() == 64) {
				// File types 128 and 64 open as application/zip, and every other type that is not
				// a photo opens as text/plain.
				openFile(item, "application/zip");
			} else {
				openFile(item, "text/plain");
			}
			// The row is unchecked after opening so a plain tap leaves no selection.
			fileListView.setItemChecked(position, false);
		}
	}

	/**
	 * Photos come in adapter order, which matches the index counted in onItemClick.
	 */
	private Vector<FileRecord> shownPhotos() {
		Vector<FileRecord> photos = new Vector<FileRecord>();
		for (int i = 0; i < fileAdapter.getCount(); i++) {
			if (fileAdapter.getItem(i).getFileType() == 407)
				photos.add(fileAdapter.getItem(i));
		}
		return photos;
	}

	private void openFile(FileRecord item, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + item.getChecksum()),
				mimeType);
		Intent jumpIntent = Intent.createChooser(intent, item.getPath());
		if (jumpIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			getActivity().startActivity(jumpIntent);
		} else {
			if (unavailableToast != null && unavailableToast.getView() != null
					&& !unavailableToast.getView().isShown()) {
				unavailableToast.show();
			}
		}
	}

	/**
	 * Needs an existing file at path. It finds the row whose checksum equals path, rereads its
	 * header with the photo or report loader by type and replaces it in place. With no matching
	 * row and a retrieval running for the current device's user name, the header is read and
	 * inserted at the top. Otherwise nothing changes.
	 */
	private void updateFileItem2(final String path) {
		if (new File(path).exists()) {
			FileRecord atmp = null;
			int pos = -1;
			for (int i = 0; i < fileListView.getCount(); i++) {
				atmp = fileAdapter.getItem(i);
				if (atmp != null && atmp.getChecksum().equals(path)) {
					pos = i;
					break;
				}
			}
			if (pos > -1) {
				Log.d("listview-bugs",
						"updateFileItem() called. pos: " + pos);
				FileRecord item;
				if (atmp.getFileType() == 407)
					item = photoLoader.readReportHeader(path);
				else
					item = reportLoader.readReportHeader(path);

				fileAdapter.setItem(item, pos);

				if (pos >= fileListView.getFirstVisiblePosition()
						&& pos <= fileListView.getLastVisiblePosition()) {
					// The child index is offset by the first visible position, so with row 10
					// first visible, row 12 is child 2.
					View view = fileListView.getChildAt(pos
							- fileListView.getFirstVisiblePosition());
					final int position = pos;
					final View setView = view;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							fileAdapter.getView(position, setView, fileListView);
						}
					});
				}
			} else if (SavingMonitor.getInstance().isRetrieving
					&& SavingMonitor.getInstance().getRetrievingDev()
							.equals(AppState.lastItem.getUserName())) {
				Log.d("listview-bugs",
						"updateFileItem() called. inserted item!");
				// Inserted rows are always read with the report loader.
				FileRecord newAtmp = reportLoader.readReportHeader(path);
				fileAdapter.insertItem(newAtmp, 0);
				// The list is always told of the new top row; the log notes when the top is visible.
				if (fileListView.getFirstVisiblePosition() == 0) {
					Log.d("listview-bugs",
							"updateFileItem() notifyDataSetChanged ");
				}
				fileAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void taskEvent(TaskEvent e) {
		final int resultCode = e.getCode();
		final String message = e.getMessage();
		// Code 19 rebuilds the options menu. Code 33 with a non-empty message updates the row for
		// that path, and without one it reloads the whole list. Both run through the main looper.
		if (resumed) {
			switch (resultCode) {
			case 19: {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						getActivity().supportInvalidateOptionsMenu();
					}
				});
				break;
			}
			case 33: {
				if (getActivity() != null) {
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							if (message != null && !message.isEmpty()) {
								updateFileItem2(message);
							} else {
								reloadList();
							}
						}
					});
				}
				break;
			}
			}
		}
	}

	@Override
	public void onSearchActionBar(String query) {
		// Reloads on the calling thread and keeps records whose adapter title contains the query,
		// ignoring case, so "Log" matches "daily log". When nothing matches, the empty view is set
		// to GONE.
		Vector<FileRecord> queryResult = new Vector<FileRecord>();
		reloadFiles();
		for (FileRecord item : reportFiles) {
			String title = fileAdapter.getReportTitle(item).toLowerCase();
			if (title.contains(query.toLowerCase())) {
				queryResult.add(item);
			}
		}
		fileAdapter.setFiles(queryResult);
		fileAdapter.notifyDataSetChanged();
		if (queryResult.size() == 0) {
			getView().findViewById(R.id.emptyView).setVisibility(View.GONE);
		}
	}

	@Override
	public void onCollapseSearchActionBar() {
		// Collapsing the search reloads and shows every file again.
		reloadFiles();
		fileAdapter.setFiles(reportFiles);
		fileAdapter.notifyDataSetChanged();
	}

	/**
	 * Same steps as PopulateFilesTask, but run on the calling thread.
	 */
	private void reloadFiles() {
		reportFiles = reportLoader.listReports(AppState.lastItem);
		ReportHandler.sortByTimestamp(reportFiles);
		photoFiles = photoLoader.getPhotos(AppState.lastItem);
		ReportHandler.sortByTimestamp(photoFiles);
		reportFiles.addAll(photoFiles);
		removeStaleFirstFile();
	}
}
