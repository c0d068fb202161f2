/*
 * Shows the details of one task, with TaskDetailPresenter supplying the data through the
 * SettingsView callbacks. onCreate binds every view, sets up the toolbar, reads a task id from the
 * launching intent and asks the presenter for that task's details. The presenter then calls back
 * into this activity. Each callback writes one string into one view, makes a label/value pair
 * visible, makes a whole section visible, or drives the shared progress dialog and a snackbar.
 * initViews must run before any callback arrives, because every callback dereferences the fields
 * it fills.
 */
package com.galmerio.kfs.client.ui.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.ToolbarHelper;
import com.galmerio.kfs.client.base.PermissionActivity;
import com.galmerio.kfs.client.presenter.TaskDetailPresenter;
import com.galmerio.kfs.client.view.SettingsView;
import com.galmerio.kfs.ui.components.Dialog;
import com.galmerio.kfs.ui.components.SnackBar;

/**
 * The view each callback fills is fixed by its body, not by its name. The presenter relies on that
 * mapping, so moving a callback's target changes what appears where on screen.
 */
public class TaskDetailsActivity extends PermissionActivity implements SettingsView {

    /**
     * Upload label/value pairs. setFileFormat, setOutputFolder and setDeviceName are the only code
     * here that makes them visible, each pair by its own method.
     */
    private TextView uploadFileNameLabel;
    private TextView uploadFileName;
    private TextView uploadSizeLabel;
    private TextView uploadSize;
    private TextView uploadedDateLabel;
    private TextView uploadedDate;

    /**
     * Package-private general task views, each filled one-to-one by a single callback.
     */
    ImageView taskTypeIcon;
    TextView taskName;
    TextView taskNumber;
    TextView taskType;
    TextView status;
    TextView description;
    TextView notifications;
    TextView schedule;
    TextView retry;
    TextView retryTime;
    TextView startTime;
    TextView endTime;
    TextView dateCreated;
    TextView createdBy;
    TextView taskSource;

    /**
     * Restart type pair, made visible and filled only by setDeviceModel.
     */
    private TextView restartTypeLabel;
    private TextView restartType;

    TextView readme;
    TextView packageVersion;
    TextView packageType;
    TextView releaseType;

    /**
     * Current values of the five firmware/option rows. They are filled together with the planned
     * values below, one row per pair callback (setKeyValue(String, String), setLabelPair,
     * setSecondPair, setThirdPair, setFourthPair).
     */
    TextView systemCurrentFirmware;
    TextView engineCurrentFirmware;
    TextView languageCurrentOption;
    TextView a4CurrentOption;
    TextView nicCurrentOption;

    TextView systemPlannedFirmware;
    TextView enginePlannedFirmware;
    TextView languagePlannedOption;
    TextView a4PlannedOption;
    TextView nicPlannedOption;

    private TextView maintenanceType;
    private TextView enhancementConnection;
    private TextView finisherPaperStackLimit;
    private TextView method;
    private TextView settingStatus;
    private TextView detailedStatus;
    private TextView mediaInput;
    private TextView systemSettingStatus;
    private TextView systemDetailedStatus;
    private TextView common;
    private TextView emailReport;
    private TextView panelNoteValue;
    private TextView sendValue;
    private TextView importFileName;
    private TextView importFileNameLabel;
    private TextView dataType;

    /**
     * Section containers that scope the child lookups in initViews. clearFields, showAdvanced and
     * hideAdvanced make firmware, panel note and import backup visible. deviceSettingsLayout and
     * maintenanceLayout serve only as lookup roots here.
     */
    private View firmwareLayout;
    private View deviceSettingsLayout;
    private View maintenanceLayout;
    private View panelNoteLayout;
    private View importBackupLayout;

    private TaskDetailPresenter taskDetailPresenter;
    /**
     * Read from the intent once in onCreate. It stays null when the extra is absent.
     */
    private String taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPermissionHelperWithLayout(this, R.layout.activity_task_details);
        // Without the required permissions nothing below runs: the fields stay null and no
        // presenter is created.
        if(hasRequiredPermissions()) {
            initViews();
            setupActionBar();
            Intent intent = getIntent();
            // A missing extra yields null. The presenter is still created, but no request is sent,
            // so the screen keeps its layout defaults.
            taskId = intent.getStringExtra("KEY_TASK_ID");
            // The activity is passed twice, presumably once as the view that receives callbacks
            // and once as the context.
            taskDetailPresenter = new TaskDetailPresenter(this, this);
            if(taskId != null) {
                taskDetailPresenter.requestDetail(taskId);
            }
        }
    }

    /**
     * Binds views by id. Children of a section are looked up through that section's container, so
     * an id used in more than one section resolves to the instance inside the intended section.
     */
    public void initViews() {
        taskTypeIcon = (ImageView) findViewById(R.id.task_type_icon);
        taskName = (TextView) findViewById(R.id.task_name);
        taskNumber = (TextView) findViewById(R.id.task_number);
        taskType = (TextView) findViewById(R.id.task_type);
        status = (TextView) findViewById(R.id.status);
        description = (TextView) findViewById(R.id.description);
        notifications = (TextView) findViewById(R.id.notifications);
        schedule = (TextView) findViewById(R.id.schedule);
        retry = (TextView) findViewById(R.id.retry);
        retryTime = (TextView) findViewById(R.id.retry_time);
        startTime = (TextView) findViewById(R.id.start_time);
        endTime = (TextView) findViewById(R.id.end_time);
        dateCreated = (TextView) findViewById(R.id.date_created);
        createdBy = (TextView) findViewById(R.id.created_by);
        taskSource = (TextView) findViewById(R.id.task_source);
        // Looked up from the activity root, while importFileName/importFileNameLabel use the same
        // ids scoped to importBackupLayout. The root lookup returns whichever match the tree
        // search finds first.
        uploadFileNameLabel = (TextView) findViewById(R.id.file_name_label);
        uploadFileName = (TextView) findViewById(R.id.file_name);
        uploadSizeLabel = (TextView) findViewById(R.id.size_label);
        uploadSize = (TextView) findViewById(R.id.size);
        uploadedDateLabel = (TextView) findViewById(R.id.uploaded_date_label);
        uploadedDate = (TextView) findViewById(R.id.uploaded_date);
        firmwareLayout = findViewById(R.id.linear_layout_firmware);
        deviceSettingsLayout = findViewById(R.id.linear_layout_device_settings);
        maintenanceLayout = findViewById(R.id.linear_layout_maintenance_mode);
        panelNoteLayout = findViewById(R.id.linear_layout_panel_note);
        importBackupLayout = findViewById(R.id.linear_layout_import_backup);
        // The firmware container must be present in the layout; otherwise these chained lookups
        // throw a NullPointerException.
        readme = (TextView) firmwareLayout.findViewById(R.id.readme);
        packageVersion = (TextView) firmwareLayout.findViewById(R.id.package_version);
        packageType = (TextView) firmwareLayout.findViewById(R.id.package_type);
        releaseType = (TextView) firmwareLayout.findViewById(R.id.release_type);
        // Each firmware row holds its own current and planned value views
        systemCurrentFirmware = (TextView) firmwareLayout.findViewById(R.id.system_firmware)
                .findViewById(R.id.current_value);
        systemPlannedFirmware = (TextView) firmwareLayout.findViewById(R.id.system_firmware)
                .findViewById(R.id.planned_value);
        engineCurrentFirmware = (TextView) firmwareLayout.findViewById(R.id.engine_firmware)
                .findViewById(R.id.current_value);
        enginePlannedFirmware = (TextView) firmwareLayout.findViewById(R.id.engine_firmware)
                .findViewById(R.id.planned_value);
        languageCurrentOption = (TextView) firmwareLayout.findViewById(R.id.option_language)
                .findViewById(R.id.current_value);
        languagePlannedOption = (TextView) firmwareLayout.findViewById(R.id.option_language)
                .findViewById(R.id.planned_value);
        a4CurrentOption = (TextView) firmwareLayout.findViewById(R.id.a4_option)
                .findViewById(R.id.current_value);
        a4PlannedOption = (TextView) firmwareLayout.findViewById(R.id.a4_option)
                .findViewById(R.id.planned_value);
        nicCurrentOption = (TextView) firmwareLayout.findViewById(R.id.option_nic)
                .findViewById(R.id.current_value);
        nicPlannedOption = (TextView) firmwareLayout.findViewById(R.id.option_nic)
                .findViewById(R.id.planned_value);
        // Maintenance fields are bound but never written by any callback in this class.
        maintenanceType = (TextView) maintenanceLayout.findViewById(R.id.type);
        enhancementConnection = (TextView) maintenanceLayout.findViewById(R.id.enhancement_connection);
        finisherPaperStackLimit = (TextView) maintenanceLayout.findViewById(R.id.finisher_paper_stack_limit);
        // Restart type views are looked up from the activity root rather than from a section
        // container.
        restartTypeLabel = (TextView) findViewById(R.id.restart_type_label);
        restartType = (TextView) findViewById(R.id.restart_type);
        // Device settings fields, like the maintenance ones, are bound here but no callback writes
        // them.
        method = (TextView) deviceSettingsLayout.findViewById(R.id.method);
        settingStatus = (TextView) deviceSettingsLayout.findViewById(R.id.setting_status);
        detailedStatus = (TextView) deviceSettingsLayout.findViewById(R.id.detailed_status);
        mediaInput = (TextView) deviceSettingsLayout.findViewById(R.id.media_input);
        systemSettingStatus = (TextView) deviceSettingsLayout.findViewById(R.id.system_setting_status);
        systemDetailedStatus = (TextView) deviceSettingsLayout.findViewById(R.id.system_detailed_status);
        common = (TextView) deviceSettingsLayout.findViewById(R.id.common);
        emailReport = (TextView) deviceSettingsLayout.findViewById(R.id.email_report);
        panelNoteValue = (TextView) panelNoteLayout.findViewById(R.id.panel_note);
        sendValue = (TextView) panelNoteLayout.findViewById(R.id.send);
        importFileName = (TextView) importBackupLayout.findViewById(R.id.file_name);
        importFileNameLabel = (TextView) importBackupLayout.findViewById(R.id.file_name_label);
        dataType = (TextView) importBackupLayout.findViewById(R.id.data_type);
    }

    /**
     * Runs ToolbarHelper setup before touching the support action bar, then sets the title from
     * the TASK_DETAILS string.
     */
    public void setupActionBar() {
        ToolbarHelper toolbarHelper = new ToolbarHelper(this);
        toolbarHelper.setupToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.TASK_DETAILS));
    }

    /**
     * The int is used as a drawable resource id. The icon is tinted with the primary colour in
     * SRC_IN mode, which keeps the drawable's alpha and replaces its colour. A null drawable is
     * still passed to the icon, which then shows nothing but is made visible anyway.
     */
    @Override
    public void setColorIndex(int color) {
        Drawable drawable = ContextCompat.getDrawable(this, color);
        if(drawable != null) {
            drawable.setColorFilter(ContextCompat.getColor(this, R.color.primary), PorterDuff.Mode.SRC_IN);
        } taskTypeIcon.setImageDrawable(drawable);
        taskTypeIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void setUserName(String userName) {
        taskName.setText(userName);
    }

    @Override
    public void setPassword(String password) {
        taskNumber.setText(password);
    }

    @Override
    public void setDomain(String domain) {
        taskType.setText(domain);
    }

    /**
     * The drawable argument is a resource id placed at the end of the status text. Passing 0 sets
     * no drawable there. This overload differs from setKeyValue(String, String) only by the second
     * parameter type.
     */
    @Override
    public void setKeyValue(String value,  int drawable) {
            status.setText(value);
            status.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawable, 0);
    }
    @Override
    public void setProxyHost(String hostAddress) {
        description.setText(hostAddress);
    }

    @Override
    public void setProxyPort(String portNumber) {
        notifications.setText(portNumber);
    }

    @Override
    public void setTimeout(String timeout) {
        schedule.setText(timeout);
    }

    @Override
    public void setRetryCount(String retryCount) {
        retry.setText(retryCount);
    }

    @Override
    public void setLocale(String locale) {
        retryTime.setText(locale);
    }

    @Override
    public void setTheme(String themeName) {
        startTime.setText(themeName);
    }

    @Override
    public void setPrinterName(String printerName) {
        endTime.setText(printerName);
    }

    @Override
    public void setPaperSize(String paperSize) {
        dateCreated.setText(paperSize);
    }

    @Override
    public void setDuplex(String duplex) {
        createdBy.setText(duplex);
    }

    @Override
    public void setOrientation(String orientation) {
        taskSource.setText(orientation);
    }

    @Override
    public void setCopies(String copies) {
        readme.setText(copies);
    }

    @Override
    public void setQuality(String quality) {
        packageVersion.setText(quality);
    }

    @Override
    public void setColorMode(String colorMode) {
        packageType.setText(colorMode);
    }

    @Override
    public void setScanDpi(String dpi) {
        releaseType.setText(dpi);
    }

    /**
     * Shows the upload file name pair before filling it. Both views must be visible for the value
     * to appear with its label.
     */
    @Override
    public void setFileFormat(String format) {
        uploadFileNameLabel.setVisibility(View.VISIBLE);
        uploadFileName.setVisibility(View.VISIBLE);
        uploadFileName.setText(format);
    }

    /**
     * Shows and fills the upload size pair.
     */
    @Override
    public void setOutputFolder(String folder) {
        uploadSizeLabel.setVisibility(View.VISIBLE);
        uploadSize.setVisibility(View.VISIBLE);
        uploadSize.setText(folder);
    }

    /**
     * Shows and fills the uploaded date pair.
     */
    @Override
    public void setDeviceName(String deviceName) {
        uploadedDateLabel.setVisibility(View.VISIBLE);
        uploadedDate.setVisibility(View.VISIBLE);
        uploadedDate.setText(deviceName);
    }
    /**
     * Only makes the firmware section visible. No text is cleared.
     */
    @Override
    public void clearFields() {
        firmwareLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the system firmware row, with the current value first and the planned value second.
     */
    @Override
    public void setKeyValue(String value1, String value2) {
        systemCurrentFirmware.setText(value1);
        systemPlannedFirmware.setText(value2);
    }

    /**
     * Fills the engine firmware row in the same current/planned order.
     */
    @Override
    public void setLabelPair(String value1, String value2) {
        engineCurrentFirmware.setText(value1);
        enginePlannedFirmware.setText(value2);
    }

    @Override
    public void setSecondPair(String label, String plannedValue) {
        languageCurrentOption.setText(label);
        languagePlannedOption.setText(plannedValue);
    }

    @Override
    public void setThirdPair(String label, String plannedValue) {
        a4CurrentOption.setText(label);
        a4PlannedOption.setText(plannedValue);
    }

    @Override
    public void setFourthPair(String label, String plannedValue) {
        nicCurrentOption.setText(label);
        nicPlannedOption.setText(plannedValue);
    }

    /**
     * Reveals the restart type pair and writes the value into it.
     */
    @Override
    public void setDeviceModel(String deviceModelToRestart) {
        restartTypeLabel.setVisibility(View.VISIBLE);
        restartType.setVisibility(View.VISIBLE);
        restartType.setText(deviceModelToRestart);
    }

    /**
     * Makes the panel note section visible. setDeviceId and setSerial write into that section.
     */
    @Override
    public void showAdvanced() {
        panelNoteLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void setDeviceId(String deviceId) {
        panelNoteValue.setText(deviceId);
    }

    @Override
    public void setSerial(String serial) {
        sendValue.setText(serial);
    }

    /**
     * Makes the import backup section visible. setFirmware and setRegion write into that section.
     */
    @Override
    public void hideAdvanced() {
        importBackupLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reveals the import file name pair and fills it.
     */
    @Override
    public void setFirmware(String firmware) {
        importFileName.setVisibility(View.VISIBLE);
        importFileNameLabel.setVisibility(View.VISIBLE);
        importFileName.setText(firmware);
    }

    @Override
    public void setRegion(String region) {
        dataType.setText(region);
    }

    /**
     * Opens the shared progress dialog with an empty message. saveSettings dismisses it, so the
     * presenter must call the two in that order.
     */
    @Override
    public void resetDefaults() {
        Dialog.showProgressDialog(this, "");
    }

    @Override
    public void saveSettings() {
        Dialog.dismissProgressDialog();
    }

    /**
     * Shows the given text in a snackbar with an OK action whose listener does nothing.
     */
    @Override
    public void setServerAddress(String server) {
        SnackBar.createSnackBar(this, server, getString(R.string.OK_BUTTON), new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {}
        }, ContextCompat.getColor(this, R.color.app_accent_color), -2).show();
    }

    /**
     * Home closes this screen with finish(). Any other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
