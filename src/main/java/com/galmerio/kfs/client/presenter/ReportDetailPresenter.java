/*
 * Fetches one report by its id and fills an entry detail view with its name, targets, recipients,
 * creator, size, file format and creation time. loadReportDetails clears the view and, when the
 * device is online, asks the API wrapper for the report with this presenter as listener; onSuccess
 * or onError then finishes the request and hides progress. Failures become localized messages, and
 * a message equal to the detail 401 text sends the user to login instead of being shown. The
 * static getFileFormatName can also be used on its own to turn a format code into a label.
 */
package com.galmerio.kfs.client.presenter;

import android.content.Context;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.client.api.ApiClient;
import com.galmerio.kfs.client.api.ApiClient2;
import com.galmerio.kfs.client.api.callbacks.ReportListener;
import com.galmerio.kfs.client.model2.ExportFormat;
import com.galmerio.kfs.client.model2.TargetType;
import com.galmerio.kfs.client.base.SessionHandler;
import com.galmerio.kfs.client.display.ReportHelper;
import com.galmerio.kfs.client.model.ReportInfo;
import com.galmerio.kfs.client.model.ReportResponse;
import com.galmerio.kfs.client.model.ResponseStatus;
import com.galmerio.kfs.client.model.SessionData;
import com.galmerio.kfs.client.view.EntryDetailView;
import com.galmerio.kfs.util.AppPreferences;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * resolveErrorCode and redirectToLogin are not defined here and come from SessionHandler.
 */
public class ReportDetailPresenter extends SessionHandler implements ReportListener {

    private Context context;
    private EntryDetailView view;

    private ApiClient apiClient;
    private ApiClient2 reportApi;
    private String reportId;

    /**
     * reportId is kept for every later load, so one presenter serves one report.
     */
    public ReportDetailPresenter(Context context, EntryDetailView view, String reportId) {
        this.context = context;
        this.view = view;
        this.reportId = reportId;
        // Services are built during construction so loadReportDetails can use reportApi straight
        // away.
        initServices();
    }

    private void initServices() {
        // The client comes from ApiClient.getInstance with the base URL stored in preferences, and
        // reportApi wraps that client's service.
        apiClient = ApiClient.getInstance(AppPreferences.getKfsBaseUrl(context), context);
        reportApi = new ApiClient2(apiClient.getService());
    }

    public void loadReportDetails() {
        AccessLogger.getInstance().logServer("Getting Report Details...", "INFO: ");

        // Clearing first removes values from a previous load before the new result arrives.
        view.clear();

        if (SessionHelper.checkNetworkConnected(context)) {
            reportApi.fetchFolder(reportId, this);
        } else {
            // Offline, no request is sent; progress is hidden and the generic 701 text is shown in
            // place of the data.
            view.hideProgress();
            AccessLogger.getInstance().logServer("NO INTERNET CONNECTION", "ERROR: ");
            view.setSource(context.getString(R.string.HTTP_STATUS_CODE_701));
        }
    }

    @Override
    public void onSuccess(retrofit2.Response<ReportResponse> response) {
        String message;

        // response.code() is the HTTP status and response.body() the parsed body. A non-200 status with
        // a body is handled by the error branch below.
        int statusCode = response.code();
        ReportResponse entity = response.body();
        // 710 marks a response without a body
        int errorCode = (entity != null) ? resolveErrorCode(entity.getStatus()) : 710;

        // Only a body whose status resolves to 200 is rendered; a null body gets 710 above and so
        // always reaches the error branch.
        if (errorCode == 200) {
            AccessLogger.getInstance().logServer("Received Report Details.", "INFO: ");

            ReportInfo content = entity.getReport();
            // A successful status with no report inside leaves the cleared view empty, and
            // progress is still hidden at the end.
            if (content != null) {
                String reportName = content.getReportName();
                String reportPath = content.getReportName();
                List<ReportInfo.GroupInfo> groups = content.getGroups();
                List<ReportInfo.ReportDevice> devices = content.getDevices();
                int fileFormatType = content.getFileType();
                int targetSize = content.getFilesize();
                int targetType = content.getTargetType();
                List<String> recipients = content.getRecipients();
                long createdDate = content.getDate();
                String creatorFirstName = content.getCreatorFirstName();
                String creatorLastName = content.getCreatorLastName();

                // The name and path are set only when present, so a missing value keeps whatever
                // clear() left.
                if (reportName != null) view.setName(reportName);
                if (reportPath != null) view.setPath(reportName);

                // The count label and target list come from whichever of groups or devices matches
                // targetType.
                applyReportItems(groups, devices, targetType);

                // A "; " separator is written before every entry after the first, so [a, b, c]
                // gives "a; b; c" and an empty list gives an empty string.
                if (recipients != null) {
                    int i=0;
                    StringBuilder stringBuilder = new StringBuilder(recipients.size());
                    for (String recipient : recipients) {
                        if (i != recipients.size() && i != 0) {
                            stringBuilder.append("; ");
                        }
                        stringBuilder.append(recipient);
                        i++;
                    }
                    view.setType(stringBuilder.toString());
                }

                if (creatorFirstName != null && creatorLastName != null) {
                    // The marker value in the first-name field stands for a system-made report,
                    // which gets a localized label instead of a joined name; nothing is set unless
                    // both name parts are non-null.
                    if (!creatorFirstName.equals("string-created_by_system")) {
                        view.setNote(com.galmerio.kfs.client.display.SessionHelper.joinWords(creatorFirstName, creatorLastName));
                    } else {
                        view.setNote(context.getString(R.string.REPORT_DETAIL_CREATED_BY_SYSTEM));
                    }
                }

                // Size, format label and formatted creation time are written whenever a report is
                // present, even when zero; the size goes out as decimal text, so 2048 becomes
                // "2048".
                view.setOwner(String.valueOf(targetSize));
                view.setDate(getFileFormatName(context, fileFormatType));
                view.setTag(DeviceInfo.formatMillis(createdDate));
            }
        } else {
            // The HTTP status wins over the body status: a non-200 HTTP code is mapped directly,
            // with the reason phrase stored as message resource.
            if (statusCode != 200)  {
                ResponseStatus error = new ResponseStatus();
                error.setCode(statusCode);
                error.setMessageResource(response.message());
                message = getErrorMessage(error);
                AccessLogger.getInstance().logServer("Failed to get Report Details: " + message, "ERROR: ");
            } else {
                message = (entity != null) ? getErrorMessage(entity.getStatus())
                        : context.getString(R.string.HTTP_STATUS_CODE_701);
                AccessLogger.getInstance().logServer("Error: " + message, "ERROR: ");
            }

            // 401 is detected by comparing text, so this works only while getErrorMessage returns
            // exactly this resource for 401; a redirect skips setSource, but progress is still
            // hidden.
            if (message.equals(context.getString(R.string.REPORT_DETAIL_ERROR_RESPONSE_MESSAGE_401))) {
                redirectToLogin(context);
            } else view.setSource(message);
        }

        // Reached on every onSuccess path, so the progress indicator does not stay visible after a
        // reply.
        view.hideProgress();
    }

    /**
     * Maps the numeric code through TargetType.fromCode; GROUPS or DEVICES with a non-null list
     * set a count label and show one SessionData row per entry, while any other type or a null
     * list leaves the list untouched.
     */
    private void applyReportItems(List<ReportInfo.GroupInfo> groups,
                                  List<ReportInfo.ReportDevice> devices,
                                  int target) {
        TargetType targetType =  TargetType.fromCode(target);

        switch (targetType) {
            case GROUPS:
                if (groups != null) {
                    // The label is built from the entry count and the raw target code; three
                    // groups pass 3.
                    view.setSize(ReportHelper.getReportTargetLabel(groups.size(), target, context));
                    List<SessionData> result = new ArrayList<>();

                    for(ReportInfo.GroupInfo group : groups) {
                        SessionData sessionData = new SessionData();
                        // Group rows carry only the group name, held in the token field.
                        sessionData.setToken(group.getGroupName());
                        result.add(sessionData);
                    }

                    view.showItems(result);
                }
                break;
            case DEVICES:
                if (devices != null) {
                    view.setSize(ReportHelper.getReportTargetLabel(devices.size(), target, context));
                    List<SessionData> result = new ArrayList<>();

                    for(ReportInfo.ReportDevice device : devices) {
                        SessionData sessionData = new SessionData();
                        // Device values are spread over SessionData setters: group name into
                        // token, device id into userName, serial number into deviceName, device
                        // name into serverUrl and the exists flag into rememberMe; whatever reads
                        // these rows has to use the same mapping.
                        sessionData.setToken(device.getGroupName());
                        sessionData.setUserName(device.getDeviceId());
                        sessionData.setDeviceName(device.getSerialNumber());
                        sessionData.setServerUrl(device.getDeviceName());
                        sessionData.setRememberMe(device.isExists());
                        result.add(sessionData);
                    }

                    view.showItems(result);
                }
                break;
        }
    }

    /**
     * 400, 401, 403, 404 and 500 get their own texts, and every other code, 710 included, falls
     * back to the 701 text.
     */
    private String getErrorMessage(ResponseStatus error) {
        int code = error.getCode();
        String message;

        switch (code) {
            case 401: message = context.getString(R.string.REPORT_DETAIL_ERROR_RESPONSE_MESSAGE_401); break;
            case 403: message = context.getString(R.string.REPORT_DETAIL_ERROR_RESPONSE_MESSAGE_403); break;
            case 404: message = context.getString(R.string.REPORT_DETAIL_ERROR_RESPONSE_MESSAGE_404); break;
            case 400: message = context.getString(R.string.REPORT_DETAIL_ERROR_RESPONSE_MESSAGE_400); break;
            case 500: message = context.getString(R.string.ERROR_RESPONSE_MESSAGE_INTERNAL_SERVER_ERROR); break;
            default: message = context.getString(R.string.HTTP_STATUS_CODE_701); break;
        }

        return message;
    }

    /**
     * Called when the call fails without a usable response; the detail is only logged, and the
     * user sees the generic 701 text.
     */
    @Override
    public void onError(String message) {
        AccessLogger.getInstance().logServer("onErrorGetReportDetail method: " + message, "ERROR: ");

        view.hideProgress();
        view.setSource(context.getString(R.string.HTTP_STATUS_CODE_701));
    }

    /**
     * Static so a format code can be labelled without a presenter; CSV and XML get localized names
     * and any other format shows "-".
     */
    public static String getFileFormatName(Context context, int code) {
        ExportFormat exportFormat = ExportFormat.fromCode(code);
        String name;

        switch (exportFormat) {
            case CSV: name = context.getString(R.string.REPORT_FILE_FORMAT_CSV); break;
            case XML: name = context.getString(R.string.REPORT_FILE_FORMAT_XML); break;
            default: name = "-"; break;
        }

        return name;
    }
}
