/*
 * Fetches one task's details by id and fills a SettingsView with them. requestDetail resets the
 * view and asks ApiClient2 for the details with this presenter as TaskListener. onSuccess then
 * writes the common fields, such as name, first device serial, status, times and duration, and
 * applyTaskDetail adds the fields that belong to the task's operation type. An error becomes a
 * localized message in setServerAddress, or a login redirect for 401, and onFailure shows a
 * generic message.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import retrofit2.Response;
import com.galmerio.kfs.R;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.TaskListener;
import com.galmerio.kfs.client.model2.DataCategory;
import com.galmerio.kfs.client.model2.TaskOperationType;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.DurationHelper;
import com.galmerio.kfs.client.display.TaskDisplayHelper;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.TaskResponse;
import com.galmerio.kfs.client.model.TaskResponse.DeviceSerialInfo;
import com.galmerio.kfs.client.model.TaskResponse.FirmwareVersionChange;
import com.galmerio.kfs.client.model.TaskResponse.FwUpgradeInfo;
import com.galmerio.kfs.client.model.TaskResponse.ImportBackupInfo;
import com.galmerio.kfs.client.model.TaskResponse.PanelNoteInfo;
import com.galmerio.kfs.client.model.TaskResponse.SendFileInfo;
import com.galmerio.kfs.client.model.TaskResponse.TaskInfo;
import com.galmerio.kfs.client.view.SettingsView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.device.DeviceInfo;

import java.util.List;

public class TaskDetailPresenter extends SessionHandler implements TaskListener {

    private SettingsView view;
    private Context context;
    /**
     * Built with service in initServices from the constructor; requestDetail uses it for the
     * fetch.
     */
    private ApiClient2 dataSource;
    private ApiClient service;

    public TaskDetailPresenter(SettingsView view2, Context context2) {
        this.view = view2;
        this.context = context2;
        initServices();
    }

    private void initServices() {
        this.service = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(this.context), this.context);
        this.dataSource = new ApiClient2(this.service.getService());
    }

    public void requestDetail(String taskId) {
        // Resets the view before fetching; the reply comes back through onSuccess or onFailure.
        this.view.resetDefaults();
        this.dataSource.fetchDetails(taskId, this);
    }

    @Override
    public void onSuccess(Response<TaskResponse> response) {
        DeviceSerialInfo dev;
        String errorMessage;
        int responseCode = response.code();
        TaskResponse taskDetailResponse = response.body();
        this.view.saveSettings();
        // Success needs body status 200; a null body counts as 710 and takes the error branch, so
        // HTTP 200 alone does not mean success. A non-null body must carry a status.
        if ((taskDetailResponse != null ? taskDetailResponse.getStatus().getCode() : 710) == 200) {
            TaskInfo detail = taskDetailResponse.getTask();
            // With status 200 but no task in the body, no field is set.
            if (detail != null) {
                // dev stays null when the device list is null or empty, which skips the serial
                // below.
                if (taskDetailResponse.getTask().getDevices() != null && !taskDetailResponse.getTask().getDevices().isEmpty()) {
                    // Only the first device's serial number is shown.
                    dev = (DeviceSerialInfo) taskDetailResponse.getTask().getDevices().get(0);
                } else {
                    dev = null;
                }
                this.view.setColorIndex(TaskDisplayHelper.getTaskIcon(detail.getTaskType()));
                // Name and serial are written only when present, so null values leave those fields
                // as they are.
                if (detail.getTaskName() != null) {
                    this.view.setUserName(detail.getTaskName());
                }
                if (dev != null && dev.getSerialNumber() != null) {
                    this.view.setPassword(dev.getSerialNumber());
                }
                this.view.setDomain(TaskDisplayHelper.getTaskTypeLabel(detail.getTaskType(), this.context));
                this.view.setKeyValue(TaskDisplayHelper.getStatusLabel(detail.getTaskStatus(), this.context), TaskDisplayHelper.getStatusIcon(detail.getTaskStatus()));
                this.view.setProxyHost(detail.getTaskDescription());
                this.view.setProxyPort(TaskDisplayHelper.getOnOffLabel(detail.isNotificationOn(), this.context));
                // The trigger label is written only when it is non-empty, so an empty label leaves
                // the duplex field as it is.
                if (!TaskDisplayHelper.getTriggerLabel(detail.getTaskType(), detail.getTaskTrigger(), detail.getScheduledTime(), this.context).isEmpty()) {
                    this.view.setDuplex(TaskDisplayHelper.getTriggerLabel(detail.getTaskType(), detail.getTaskTrigger(), detail.getScheduledTime(), this.context));
                }
                this.view.setOrientation(TaskDisplayHelper.getRetryLabel(detail.isRetryOn(), this.context));
                // The four times are formatted with DeviceInfo.formatMillis: scheduled, start, end
                // and created go to timeout, theme, printer name and paper size.
                this.view.setTimeout(DeviceInfo.formatMillis(detail.getScheduledTime()));
                this.view.setTheme(DeviceInfo.formatMillis(detail.getStartTime()));
                this.view.setPrinterName(DeviceInfo.formatMillis(detail.getEndTime()));
                this.view.setPaperSize(DeviceInfo.formatMillis(detail.getCreatedTime()));
                // Duration needs both start and end to be nonzero; a task with a start time but
                // end 0 gets no duration.
                if (detail.getStartTime() != 0 && detail.getEndTime() != 0) {
                    this.view.setLocale(DurationHelper.formatDuration(detail.getStartTime(), detail.getEndTime()));
                }
                this.view.setRetryCount(TaskDisplayHelper.getSourceLabel(detail.getTaskSource(), this.context));
                // Type-specific fields are written last, after all common fields.
                applyTaskDetail(detail);
            }
        } else {
            // A null body also uses the HTTP code: HTTP 200 with a null body maps 200 to the
            // generic message, while HTTP 200 with body status 404 gives the 404 text.
            if (response.code() != 200 || taskDetailResponse == null) {
                ResponseStatus status = new ResponseStatus();
                status.setCode(responseCode);
                status.setMessageResource(response.message());
                errorMessage = getErrorMessage(status);
            } else {
                errorMessage = getErrorMessage(taskDetailResponse.getStatus());
            }
            // getErrorMessage returns GET_USER_ERROR_RESPONSE_MESSAGE_401 for 401.
            if (errorMessage.equals(this.context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(this.context);
            } else {
                this.view.setServerAddress(errorMessage);
            }
        }
        this.view.saveSettings();
    }

    @Override
    public void onFailure(String msg) {
        // Logs the failure and shows the generic message; no login redirect happens here.
        AccessLogger.getInstance().logServer("onErrorGetTaskGroupDetail method: " + msg, "ERROR: ");
        this.view.saveSettings();
        this.view.setServerAddress(this.context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * Codes 400, 401, 403, 404 and 500 get their own text; any other code, including 200 from a
     * null body, gives HTTP_STATUS_CODE_701.
     */
    private String getErrorMessage(ResponseStatus status) {
        int code = status.getCode();
        if (code == 400) {
            return this.context.getString(R.string.ERROR_RESPONSE_MESSAGE_400);
        } else if (code == 401) {
            return this.context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_401);
        } else if (code == 403) {
            return this.context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_403);
        } else if (code == 404) {
            return this.context.getString(R.string.GET_USER_ERROR_RESPONSE_MESSAGE_404);
        } else if (code == 500) {
            return this.context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR);
        } else {
            return this.context.getString(R.string.HTTP_STATUS_CODE_701);
        }
    }

    /**
     * Only positions 1 to 4 and 10 of the list are shown, each as a before and after version pair
     * through its own setter; other positions are passed over, and a shorter list sets fewer
     * pairs.
     */
    private void applyInfoRows(List<FirmwareVersionChange> firmwareVersions) {
        for (int i = 0; i < firmwareVersions.size(); i++) {
            if (i == 1) {
                this.view.setLabelPair(firmwareVersions.get(i).getBeforeVersion(), firmwareVersions.get(i).getAfterVersion());
            } else if (i == 2) {
                this.view.setKeyValue(firmwareVersions.get(i).getBeforeVersion(), firmwareVersions.get(i).getAfterVersion());
            } else if (i == 3) {
                this.view.setThirdPair(firmwareVersions.get(i).getBeforeVersion(), firmwareVersions.get(i).getAfterVersion());
            } else if (i == 4) {
                this.view.setFourthPair(firmwareVersions.get(i).getBeforeVersion(), firmwareVersions.get(i).getAfterVersion());
            } else if (i == 10) {
                this.view.setSecondPair(firmwareVersions.get(i).getBeforeVersion(), firmwareVersions.get(i).getAfterVersion());
            }
        }
    }

    private void applyTaskDetail(TaskInfo taskDetail) {
        // The task type code picks the branch; types without a case add nothing.
        TaskOperationType typeObj = TaskOperationType.fromCode(taskDetail.getTaskType());
        switch (typeObj) {
            case FW_UPGRADE:
                // FW_UPGRADE clears fields before writing package details; firmware rows are added
                // only when getFirmwareType() is non-null.
                this.view.clearFields();
                FwUpgradeInfo info = taskDetail.getFwUpgrade();
                if (info != null) {
                    if (info.getReadMe() != null) {
                        this.view.setCopies(info.getReadMe());
                    }
                    this.view.setQuality(info.getPackageVersion());
                    this.view.setColorMode(TaskDisplayHelper.getPackageTypeLabel(info.getPackageType(), this.context));
                    this.view.setQuality(info.getPackageVersion());
                    this.view.setScanDpi(TaskDisplayHelper.getReleaseTypeLabel(info.getReleaseType(), this.context));
                    if (info.getFirmwareType() != null) {
                        applyInfoRows(taskDetail.getFwUpgrade().getFirmwareType());
                        return;
                    }
                    return;
                }
                return;
            case RESTART:
                if (taskDetail.getRestart() != null) {
                    this.view.setDeviceModel(getRestartLabel(taskDetail.getRestart().getTargetParamType()));
                }
                return;
            case SEND_FILE:
                SendFileInfo fileInfo = taskDetail.getSendFile();
                if (fileInfo != null) {
                    if (fileInfo.getFileName() != null) {
                        this.view.setFileFormat(fileInfo.getFileName());
                    }
                    // The file size is divided by 1000 and followed by "KB"; the upload date uses
                    // the same time format as the other times.
                    this.view.setOutputFolder(String.valueOf(taskDetail.getSendFile().getFileSize() / 1000) + "KB");
                    this.view.setDeviceName(DeviceInfo.formatMillis(taskDetail.getSendFile().getUploadDate()));
                    return;
                }
                return;
            case PANEL_NOTE:
                PanelNoteInfo panelInfo = taskDetail.getPanelNote();
                // PANEL_NOTE shows the advanced section; the message is set only when present.
                this.view.showAdvanced();
                if (panelInfo != null && panelInfo.getMessage() != null) {
                    this.view.setDeviceId(taskDetail.getPanelNote().getMessage());
                }
                this.view.setSerial(formatSchedule(taskDetail.getPanelNote().getRepostingInterval(), taskDetail.getPanelNote().getRepostingInterval()));
                return;
            case IMPORT_BACKUP_DATA:
                ImportBackupInfo importBackupData = taskDetail.getImportBackupData();
                // Both backup types hide the advanced section; their data types are listed one per
                // line.
                this.view.hideAdvanced();
                if (importBackupData.getDataFile() != null) {
                    // Keeps the text after the last backslash: a path like C:\data\backup.dat
                    // becomes backup.dat, and a name with no backslash stays whole since
                    // lastIndexOf gives -1 and the substring starts at 0.
                    this.view.setFirmware(taskDetail.getImportBackupData().getDataFile().substring(taskDetail.getImportBackupData().getDataFile().lastIndexOf("\\") + 1));
                }
                if (importBackupData.getTypes() != null) {
                    this.view.setRegion(buildFeatureList(taskDetail.getImportBackupData().getTypes()));
                    return;
                }
                return;
            case EXPORT_BACKUP_DATA:
                this.view.hideAdvanced();
                if (taskDetail.getExportBackupData().getTypes() != null) {
                    this.view.setRegion(buildFeatureList(taskDetail.getExportBackupData().getTypes()));
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Joins the labels of codes that DataCategory recognizes, each followed by a newline; unknown
     * codes are dropped and an empty array gives an empty string. For codes {1, 99} where only 1
     * is known, the result is 1's label and one newline.
     */
    private String buildFeatureList(int[] features) {
        StringBuilder builder = new StringBuilder();
        for (int f : features) {
            if (DataCategory.fromCode(f) != null) {
                builder.append(TaskDisplayHelper.getDataTypeLabel(f, this.context));
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Zero returns PANEL_NOTE_ONCE; any other value gives the interval text, a colon and space,
     * the label for schedule, a space and time formatted by formatMillis.
     */
    private String formatSchedule(int schedule, long time) {
        if (schedule != 0) {
            return this.context.getString(R.string.PANEL_NOTE_ON_INTERVAL) + ": " + TaskDisplayHelper.getPanelNoteLabel(schedule, this.context) + " " + DeviceInfo.formatMillis(time);
        }
        return this.context.getString(R.string.PANEL_NOTE_ONCE);
    }

    /**
     * Type 1 gives the device restart text; every other value, 0 included, gives the
     * network-interface text.
     */
    private String getRestartLabel(int type) {
        if (type == 1) {
            return this.context.getString(R.string.RESTART_DEVICE);
        }
        return this.context.getString(R.string.RESTART_NETWORK_INTERFACE);
    }
}
