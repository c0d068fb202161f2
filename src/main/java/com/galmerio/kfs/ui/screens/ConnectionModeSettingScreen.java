/*
 * Lets the user pick a manage or monitor connection mode in a dialog, then writes the choice to
 * the shared last item and to the caller's result. onCreate checks permissions and app setup,
 * starts the mode from AppState.lastItem, builds a two-row list from refreshDeviceStatus() and
 * shows it inside an AlertDialog over an empty activity frame. Row clicks change selectedMode and
 * selectedIndex. Only the save button commits them, while the cancel button and a dialog cancel
 * both finish through exit() without a result.
 */
package com.galmerio.kfs.ui.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.Credentials;
import com.galmerio.kfs.ui.components.ConnectionModeListAdapter;
import com.galmerio.kfs.ui.components.Dialog;

import java.util.ArrayList;
import java.util.List;

public class ConnectionModeSettingScreen extends BaseScreen {

    // ************************************************************************
    // Constants
    // ************************************************************************
    public static final int INDEX_MANAGE = 0;
    /**
     * Position of the monitor row; like INDEX_MANAGE it matches the order in which
     * refreshDeviceStatus() builds rows and the click handler's mapping back to access levels.
     */
    public static final int INDEX_MONITOR = 1;

    /**
     * Result extra key; its value is the chosen BugReport.AccessLevel name(), set only when save
     * is pressed.
     */
    public static final String EXTRA_CONNECTION_MODE_SETTING = "extra_connection_mode_setting";
    /**
     * Incoming extra key; the int stored under it preselects a row, and it is read only when the
     * launching intent carries extras.
     */
    public static final String EXTRA_INDEX_CONNECTION_MODE_SETTING = "extra_index_connection_mode_setting";

    // ************************************************************************
    // MEMBER VARIABLES
    // ************************************************************************
    private AlertDialog dialog;
    private View layoutView;
    private ListView listView;

    /**
     * Clicked row position, or the one passed in the intent; stays 0 when neither happened.
     */
    private int selectedIndex;
    /**
     * Mode committed on save; it starts from AppState.lastItem and changes only on clicks at
     * position 0 or 1.
     */
    private BugReport.AccessLevel selectedMode;

    private ConnectionModeListAdapter adapter;

    // ************************************************************************
    // METHODS
    // ************************************************************************
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setPermissionManager(this);

        // Check permissions.
        if (allRequiredPermissionsGranted()) {
            // Check app is initialized.
            if (AppState.appContext != null) {
                getSupportActionBar().hide();

                // Initialize selected mode.
                if (AppState.lastItem.getAccessLevel().equals("")
                        || AppState.lastItem.getAccessLevel().equals(BugReport.AccessLevel.NONE)) {
                    selectedMode = BugReport.AccessLevel.MANAGE;
                } else {
                    selectedMode = AppState.lastItem.getAccessLevel();
                }

                LayoutInflater inflater = getLayoutInflater();
                FrameLayout frame = new FrameLayout(this);
                layoutView = inflater.inflate(R.layout.layout_connection_mode, null);

                listView = (ListView) layoutView.findViewById(R.id.lv_cmode);

                // The activity shows only an empty frame; the inflated list layout is displayed
                // inside the dialog built below.
                setContentView(frame);

                adapter = new ConnectionModeListAdapter(this, refreshDeviceStatus());

                Bundle b = getIntent().getExtras();
                if (b != null) {
                    selectedIndex = b.getInt(EXTRA_INDEX_CONNECTION_MODE_SETTING);
                    adapter.setSelectedItemIndex(selectedIndex);
                }

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Credentials tempCred = refreshDeviceStatus().get(position);
                        tempCred.setRememberMe(true);
                        refreshDeviceStatus().set(position, tempCred);
                        // Moves the highlight to the clicked row; notifyDataSetChanged() at the
                        // end redraws the list so the mark shows.
                        adapter.setSelectedItemIndex(position);

                        if (position == INDEX_MANAGE) {
                            selectedMode = BugReport.AccessLevel.MANAGE;
                        } else if (position == INDEX_MONITOR) {
                            selectedMode = BugReport.AccessLevel.MONITOR;
                        }

                        selectedIndex = position;
                        adapter.notifyDataSetChanged();
                    }
                });

                // Create Dialog.
                dialog = Dialog.createDialogForView(this,
                        layoutView, R.string.CONNECTION_MODE_STRING,
                        R.string.STATUS_SAVE_BUTTON, R.string.STATUS_CANCEL_BUTTON,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Save commits the mode to the shared last item before returning
                                // it, so later readers of AppState see the same value as the
                                // caller.
                                AppState.lastItem.setAccessLevel(selectedMode);

                                Intent returnIntent = new Intent();
                                returnIntent.putExtra(
                                        EXTRA_CONNECTION_MODE_SETTING, selectedMode.name());
                                setResult(RESULT_OK, returnIntent);
                                exit(null);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel finishes without setResult, so the caller gets the
                                // default RESULT_CANCELED and lastItem keeps its old level.
                                exit(null);
                            }
                        });

                // Back press or a touch outside cancels the dialog; without this listener the
                // dialog would close but the empty activity would stay open.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        exit(null);
                    }
                });

                dialog.show();
            }
        }
    }

    /**
     * Builds a new two-item list on every call, using username for the row title and password for
     * its detail text, with rememberMe false on both. For example, index 1 gets the
     * CONNECTION_MODE_MONITOR strings.
     */
    private List<Credentials> refreshDeviceStatus() {
        List<Credentials> lstCredentials = new ArrayList<Credentials>();

        for (int i = 0; i < 2; i++) {
            Credentials credentials = new Credentials();
            if (i == INDEX_MANAGE) {
                credentials.setUsername(getString(R.string.CONNECTION_MODE_MANAGE));
                credentials.setPassword(getString(R.string.CONNECTION_MODE_MANAGE_DETAILS));
                credentials.setRememberMe(false);
            } else if (i == INDEX_MONITOR) {
                credentials.setUsername(getString(R.string.CONNECTION_MODE_MONITOR));
                credentials.setPassword(getString(R.string.CONNECTION_MODE_MONITOR_DETAILS));
                credentials.setRememberMe(false);
            }
            lstCredentials.add(credentials);
        }
        return lstCredentials;
    }

    /**
     * Dismisses the dialog only if it is still showing and clears the field so a second call skips
     * the dismiss, then finishes the activity; callers here pass null.
     */
    public void exit(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

        finish();
    }
}
