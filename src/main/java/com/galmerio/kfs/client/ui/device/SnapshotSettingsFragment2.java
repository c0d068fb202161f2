/*
 * A wizard step that lists snapshot types with checkboxes and requires at least one to be chosen.
 * initViews binds the list to an adapter over the snapshotTypes list and asks the presenter to
 * load types, which arrive through showItems. Each item click flips its checkbox and the matching
 * setting's enabled flag, then tells the callback whether anything is still selected. verifyStep
 * hands the adapter's selected type ids to the callback or returns an error when none are
 * selected.
 */
package com.galmerio.kfs.client.ui.device;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.SettingsHolder;
import com.galmerio.kfs.client.model.TaskCreateRequest;
import com.galmerio.kfs.client.presenter.SnapshotTypeListPresenter;
import com.galmerio.kfs.client.ui.adapter.SnapshotSettingAdapter;
import com.galmerio.kfs.client.ui.components.ItemActionListener;
import com.galmerio.kfs.client.view.SimpleListView;
import com.galmerio.kfs.log.AccessLogger;
import com.stepstone.stepper.VerificationError;

import java.util.ArrayList;
import java.util.List;

public class SnapshotSettingsFragment2 extends WizardStep implements SimpleListView, AdapterView.OnItemClickListener {

  private ListView listView;
  private List<SettingsHolder> snapshotTypes;
  private SnapshotSettingAdapter adapter;
  private SnapshotTypeListPresenter presenter;
  private PermissionActivity snapshotActivity;
  /**
   * Starts false, so onSelected reports no error before any click even when nothing is selected;
   * verifyStep still rejects an empty selection.
   */
  private boolean hasNoSelection = false;

  /**
   * Set in onAttach; onSelected and onItemClick call it without a null check.
   */
  ItemActionListener callback;

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.client_layout_retrieve_snapshot_settings, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    initViews(view);
  }

  @Override
  public void onSelected() {
    callback.setSelectionMode(hasNoSelection);
  }

  @Override
  public void onError(VerificationError error) {

  }

  public void initViews(View view) {
    snapshotActivity = (PermissionActivity) getActivity();

    listView = view.findViewById(R.id.id_lv_snapshot_settings);
    View headerView = getLayoutInflater().inflate(R.layout.client_layout_retrieve_setting_header, null);
    // Passing false makes the header unselectable, so it produces no item clicks.
    listView.addHeaderView(headerView, null, false);

    listView.setOnItemClickListener(this);

    snapshotTypes = new ArrayList<>();
    // The adapter keeps this same list object, which showItems later refills in place.
    adapter = new SnapshotSettingAdapter(snapshotActivity, snapshotTypes);
    listView.setAdapter(adapter);

    presenter = new SnapshotTypeListPresenter(getContext(), this);
    presenter.loadSnapshotTypes();
  }

  @Override
  public VerificationError verifyStep() {
    // adapter.getSelectedTypeIds() reflects the enabled flags toggled in onItemClick.
    if (callback != null && adapter.getSelectedTypeIds().size() != 0) {
      TaskCreateRequest result = new TaskCreateRequest();
      result.setSnapshotSettings(adapter.getSelectedTypeIds());
      callback.updateSnapshotSettings(result);
      return null;
    } else {
      return new VerificationError(snapshotActivity.getString(R.string.ERROR_EMPTY_SELECTED_SETTING_RETRIEVED_SNAPSHOT));
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      callback = (ItemActionListener) context;
    } catch (Exception e) {
      AccessLogger.getInstance().logServer("onAttach Exception", e.getMessage());

    }
  }

  @Override
  public void showItems(List<SettingsHolder> list) {
    // Clearing and refilling, rather than assigning a new list, keeps the list the adapter holds
    // in sync.
    snapshotTypes.clear();
    snapshotTypes.addAll(list);
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    if (view != null) {
      // The list position includes the header views
      int index = i - listView.getHeaderViewsCount();
      AppCompatCheckBox checkBox = view.findViewById(R.id.cb_snapshot_type);
      // The checkbox state is flipped by hand because the click lands on the row, not the
      // checkbox.
      boolean checkStatus = !checkBox.isChecked();
      checkBox.setChecked(checkStatus);
      // With one header, list position 1 maps to setting index 0.
      adapter.getSetting(index).setEnabled(checkStatus);
      if (adapter.getSelectedTypeIds().size() > 0) {
        hasNoSelection = false;
      } else {
        hasNoSelection = true;
      }
      callback.setSelectionMode(hasNoSelection);
    }
  }
}
