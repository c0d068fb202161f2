/*
 * Rebuilds a group list from a saved Bundle string parsed by ReportHelper, then either hands the
 * entries to the view or asks the view to refresh.
 */
package com.galmerio.kfs.client.presenter;

import android.os.Bundle;

import com.galmerio.kfs.client.display.ReportHelper;
import com.galmerio.kfs.client.model.SessionData;
import com.galmerio.kfs.client.view.RefreshableListView;

import java.util.ArrayList;
import java.util.List;

public class GroupListPresenter {
	
	private RefreshableListView view;
	
	public GroupListPresenter(RefreshableListView view) {
		this.view = view;
	}

	/**
	 * With a null Bundle the method does nothing, so the view gets neither entries nor a refresh.
	 */
	public void loadGroups(Bundle savedInstanceState) {		
		List<SessionData> groupList = new ArrayList<>();
		// Retrieves Group information from Bundle
		if (savedInstanceState != null) {
			List<SessionData> groups = ReportHelper.getInstance().parseReportTargets(savedInstanceState.getString("KEY_LIST_GROUPS"));

			if (groups != null) {
				groupList.addAll(groups);
				view.showEntries(groupList);
			} else {
				// Reached when parsing returns null, so the data is fetched again instead of
				// shown.
				view.onRefresh();
			}
		}
	}
}
