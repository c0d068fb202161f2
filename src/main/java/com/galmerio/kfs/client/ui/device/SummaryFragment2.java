/*
 * The final, read-only wizard step that shows a summary of the task being created. initViews binds
 * the text views, recyclers and retry container, and builds a presenter that takes this fragment
 * as its view. The hosting activity passes the finished TaskCreateRequest to showSummary, which
 * forwards it to the presenter, and the IdListView methods below each fill one part of the screen.
 * verifyStep returns null in every case, so this step never blocks the wizard.
 */
package com.galmerio.kfs.client.ui.device;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.model.DeviceInfo2;
import com.galmerio.kfs.client.model.TaskCreateRequest;
import com.galmerio.kfs.client.presenter.SnapshotSettingsPresenter2;
import com.galmerio.kfs.client.ui.adapter.SettingsAdapter;
import com.galmerio.kfs.client.ui.adapter.SnapshotDeviceAdapter;
import com.galmerio.kfs.client.view.IdListView;
import com.galmerio.kfs.client.ui.activities.RetrieveSnapshotsActivity;
import com.stepstone.stepper.VerificationError;

import java.util.List;

public class SummaryFragment2 extends WizardStep implements IdListView, RetrieveSnapshotsActivity.RetrieveSnapshotsListener {
  /**
   * Shows the retry interval, filled by showSource.
   */
  private TextView intervalView;
  /**
   * Shows the retry attempt count, filled by showTarget.
   */
  private TextView attemptView;
  /**
   * Wraps the retry rows so setIndex can show or hide them together.
   */
  private LinearLayout retryLayout;

  private RecyclerView settingsRecycler;
  private RecyclerView devicesRecycler;

  private SnapshotSettingsPresenter2 presenter;
  private PermissionActivity activity;

  private TextView taskNameView;
  private TextView taskDescView;
  private TextView notificationView;
  private TextView retrieveView;

  @Override
  public View onCreateView(
          LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.client_layout_retrieve_summary_fragment, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    initViews(view);
  }

  @Override
  public VerificationError verifyStep() {
    return null;
  }

  @Override
  public void onSelected() {
  }

  @Override
  public void onError(VerificationError error) {

  }

  public void initViews(View view) {
    activity = (PermissionActivity) getActivity();

    // initViews must run before showSummary, because the presenter's output goes into views bound
    // here.
    presenter = new SnapshotSettingsPresenter2(activity, this);
    settingsRecycler = view.findViewById(R.id.recycler_snapshot_settings);
    devicesRecycler = view.findViewById(R.id.recycler_devices);

    taskNameView = view.findViewById(R.id.tv_task_name_value);
    taskDescView = view.findViewById(R.id.tv_task_desc_value);
    notificationView = view.findViewById(R.id.tv_notification_value);
    retrieveView = view.findViewById(R.id.tv_retrieve_value);
    intervalView = view.findViewById(R.id.tv_interval_value);
    attemptView = view.findViewById(R.id.tv_attempt_value);
    retryLayout = view.findViewById(R.id.container_layout_retry);
  }

  @Override
  public void showSummary(TaskCreateRequest request) {
    presenter.showSnapshotSettings(request);
  }

  @Override
  public void showIds(List<Integer> ids) {
    // Each call builds a new adapter and layout manager, replacing any earlier list.
    SettingsAdapter adapter = new SettingsAdapter(ids);
    settingsRecycler.setAdapter(adapter);
    settingsRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
  }

  @Override
  public void showTitle(String title) {
    taskNameView.setText(title);
  }

  @Override
  public void showSubtitle(String subtitle) {
    taskDescView.setText(subtitle);
  }

  @Override
  public void showHint(String hint) {
    notificationView.setText(hint);
  }

  @Override
  public void showNote(String note) {
    retrieveView.setText(note);
  }

  // Sets the visibility of the retry section
  @Override
  public void setIndex(int index) {
    // The int goes straight to setVisibility, so callers must pass View.VISIBLE, View.INVISIBLE or
    // View.GONE.
    retryLayout.setVisibility(index);
  }

  @Override
  public void showSource(String src) {
    // The source string is written into the interval row.
    intervalView.setText(src);
  }

  @Override
  public void showTarget(String target) {
    // The target string is written into the attempt row.
    attemptView.setText(target);
  }

  @Override
  public void showItems(List<DeviceInfo2> snapshots) {
    // Each call replaces the device list with a new adapter over the given snapshots.
    SnapshotDeviceAdapter adapter = new SnapshotDeviceAdapter(snapshots);
    devicesRecycler.setAdapter(adapter);
    devicesRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
  }
}
