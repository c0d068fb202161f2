/*
 * Backs a multi-select list of ClientInfo packages, where each row shows a name cut from the
 * item's URL, its display name and its comma-joined supported actions. Rows are bound through a
 * view holder. Tapping a row's avatar opens the host's action mode and toggles the row's checked
 * state in the MultiSelectListView, which getView reads back to draw a check icon. Every change to
 * the list goes through notifyChangedOnMainThread so the refresh reaches the view on the main
 * thread. Firmware-upgrade select mode, when on, skips wiring the avatar tap and turns
 * swipe-to-delete off.
 */
package com.galmerio.kfs.ui.components;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.galmerio.kfs.R;
import com.galmerio.kfs.model.ClientInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

public class PackageListAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Set true by the avatar tap when it starts action mode; only setShownContextMenu puts it back
	 * to false, so the next tap after that starts a new action mode.
	 */
	public boolean isContextMenuShown;
	private MultiSelectListView listView;
	private ActionMode.Callback contextMenuCallback;
	private ActionMode actionMode;
	/**
	 * Read only in getView, so a change takes effect when rows are next bound;
	 * setFWUpgradeSelectMode does not refresh the list itself.
	 */
	private boolean fwUpgradeSelectMode;
	private OnSwipeDeletePackageListener swipeDeleteListener;

	/* Data */
	private List<ClientInfo> packages = new ArrayList<ClientInfo>();

	/* Sorter */
	@SuppressWarnings("rawtypes")
	private Comparator<ClientInfo> dateComparator = new Comparator() {
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareByTimestamp((ClientInfo) lhs, (ClientInfo) rhs);
		}
		public int compareByTimestamp(ClientInfo a, ClientInfo b) {
			// Compares b to a, giving newest first: timestamps 100 and 200 sort as 200, 100.
			return Long.valueOf(b.getTimestamp()).compareTo(a.getTimestamp());
		}
	};

	public PackageListAdapter(Activity activity, MultiSelectListView listView, OnSwipeDeletePackageListener swipeDeleteListener) {
		this.activity = activity;
		this.listView = listView;
		this.swipeDeleteListener = swipeDeleteListener;
	}

	public void setPackages(List<ClientInfo> packages) {
		// The wrapper is a view backed by the caller's list, so later adds and clear() also change
		// that list, and the wrapper itself is the lock taken in addPackage.
		this.packages = Collections.synchronizedList(packages);
		notifyChangedOnMainThread();
	}

	public List<ClientInfo> getPackages() {
		return packages;
	}

	public void addPackage(ClientInfo clientInfo) {
		// Holds the list lock while adding; the refresh runs on the main thread.
		synchronized (packages) {
			packages.add(clientInfo);
			notifyChangedOnMainThread();
		}
	}
	
	public void sortByDate() {
		Collections.sort(packages, dateComparator);
		notifyChangedOnMainThread();
	}

	public int getCount() {
		return packages.size();
	}

	public ClientInfo getItem(int i) {
		return packages.get(i);
	}

	/**
	 * The id is just the position, so it does not follow an item across sorts or inserts.
	 */
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PackageItemViewHolder vh;
		// A new row is inflated and its child views looked up once; recycled rows reuse the holder
		// stored in the tag.
		if (convertView == null) {
			LayoutInflater li = LayoutInflater.from(activity);
			convertView = li.inflate(R.layout.layout_package_item, null);
			vh = new PackageItemViewHolder();
			vh.nameView = (TextView) convertView.findViewById(R.id.packageItemText);
			vh.versionView = (TextView) convertView.findViewById(R.id.versionValue);
			vh.modelView = (TextView) convertView.findViewById(R.id.modelValues);
			vh.avatarCircle = (ImageView) convertView.findViewById(R.id.packageAvatarCircle);
			vh.avatarIcon = (ImageView) convertView.findViewById(R.id.packageAvatarIcon);
			vh.deleteContainer = (RelativeLayout) convertView.findViewById(R.id.deleteContainer);
			vh.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe_layout);
			convertView.setTag(vh);
		} else {
			vh = (PackageItemViewHolder) convertView.getTag();
		}
		ClientInfo item = getItem(position);
		// A null entry leaves the recycled row showing whatever it was last bound to.
		if (item == null) {
			return convertView;
		}
		String fileName = extractFileName(item.getUrl());
		String version = item.getDisplayName();
		String supportedActions = new String();
		Vector<String> actions = item.getSupportedActions();
		// With no actions the text stays empty; otherwise each action is appended with a comma and
		// a space.
		if (!actions.isEmpty()) {
			for (String action:actions) {
				supportedActions += action + ", ";
			}
			StringBuilder str = new StringBuilder(supportedActions);
			str.delete(str.length() - 2, str.length() - 1);
			supportedActions = str.toString();
			
		}

		/* Bind data to view */
		vh.nameView.setText(fileName);
		vh.versionView.setText(version);
		vh.modelView.setText(supportedActions);
		vh.avatarCircle.setColorFilter(ContextCompat.getColor(activity, R.color.light_blue_300));

		/* Replace avatar with selector icon */
		if (listView.isItemChecked(position)) {
			// The checked state is kept by the list view, not here, so the icon is redrawn from it
			// each time the row is bound.
			vh.avatarIcon.setImageResource(R.drawable.ic_check_white_24dp);
		} else {
			vh.avatarIcon.setImageResource(R.drawable.ic_package_24dp);
		}

		/* Attach onClick listener to a icon holder view */
		if (!fwUpgradeSelectMode) {
			vh.avatarIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					/* Start the context menu if it is not shown yet */
					if (!isContextMenuShown) {
						// Started only when no context menu is shown; the returned mode is kept so
						// the tap can invalidate it below and the host can read it through
						// getActionMode.
						actionMode = ((AppCompatActivity) activity).startSupportActionMode(contextMenuCallback);
						isContextMenuShown = true;
					}
					// With no callback set, a tap always unchecks the row; with one, it toggles
					// between checked and unchecked.
					if (contextMenuCallback != null && !listView.isItemChecked(position)) {
						listView.setItemChecked(position, true);
					} else {
						listView.setItemChecked(position, false);
					}
					if (actionMode != null) {
						// Invalidating makes the action mode prepare its menu again, so it can
						// react to the new selection.
						actionMode.invalidate();
					}
				}
			});
		}

		if (swipeDeleteListener != null && !fwUpgradeSelectMode) {
			vh.swipeLayout.setSwipeEnabled(true);
			vh.deleteContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is the one captured when the row was bound, and the item is
					// looked up again at tap time.
					swipeDeleteListener.onSwipeDeletePackage(getItem(position));
				}
			});
		} else {
			// Swipe is turned off here and turned back on when the row is bound outside select mode.
			vh.swipeLayout.setSwipeEnabled(false);
		}

		return convertView;
	}


	public void setContextMenuCallback(ActionMode.Callback contextMenuCallback) {
		this.contextMenuCallback = contextMenuCallback;
	}

	public void setActionMode(ActionMode actionMode) {
		this.actionMode = actionMode;
	}

	public ActionMode getActionMode() {
		return this.actionMode;
	}

	public void setShownContextMenu(boolean isShown) {
		isContextMenuShown = isShown;
	}

	public void setFWUpgradeSelectMode(boolean isFWUpgradeSelectingMode) {
		fwUpgradeSelectMode = isFWUpgradeSelectingMode;
	}

	static class PackageItemViewHolder {
		TextView nameView;
		TextView versionView;
		TextView modelView;
		ImageView avatarCircle;
		ImageView avatarIcon;
		RelativeLayout deleteContainer;
		SwipeLayout swipeLayout;
	}

	public boolean getIsContextMenuShown() {
		return isContextMenuShown;
	}

	/**
	 * Extracts file name from a given url.
	 * 
	 * @param url
	 *            Full path of a filename.
	 * @return a file name.
	 */
	private String extractFileName(String url) {
		String fileName;
		// contains() takes its argument literally, not as a regex.
		if (url.contains("\\")) {
			// The regex of four backslashes matches one backslash, so "C:\dir\pkg.bin" gives
			// "pkg.bin".
			String[] parts = url.split("\\\\");
			fileName = parts[parts.length - 1];
		} else {
			String[] quotedParts = url.split(Pattern.quote("?"));
			String[] pathParts = quotedParts[0].split(Pattern.quote("/"));
			fileName = pathParts[pathParts.length - 1];
		}

		return fileName;
	}

	private void notifyChangedOnMainThread() {
		// On the main thread the list is told at once, in the same step as the change; from a
		// worker thread the refresh is posted to the main looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			notifyDataSetChanged();
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	public interface OnSwipeDeletePackageListener{
		public void onSwipeDeletePackage(ClientInfo pkg);
	}

	public void clear() {
		// Since setPackages wraps the caller's list, this empties that list too.
		packages.clear();
		notifyChangedOnMainThread();
	}
}
