/*
 * Keeps process-wide mutable state in public static fields: the application context, lists of
 * BugReport and FileRecord items, the current selection, UI listener references, connection and
 * preference values, and flags shared between threads. Other classes read and write these fields
 * directly or through the getter and setter pairs, and nothing here locks them. Only isPaused,
 * cancelRequested, workerThread and transferService are volatile, so a write to one of them on one
 * thread is seen by another. One method checks external storage for a compatibility marker file.
 */
package com.galmerio.kfs.app.state;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;

import com.galmerio.kfs.report.send.ReportSender;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.ui.event.ScreenChangeListener;
import com.galmerio.kfs.ui.event.TaskListener;
import com.galmerio.kfs.ui.event.TaskObserver;
import com.galmerio.kfs.ui.event.TaskResultListener;

import java.nio.charset.Charset;
import java.util.Vector;

/*
 * Holds the state of the application in static fields.
 * This includes configuration properties, lists, etc.
 */

public class AppState {

    public static Context appContext;
    public static boolean firstRun;

    public static String RESULT_RECEIVER_KEY = "DOWNLOAD_RESULT_RECEIVER";
    public static final int DOWNLOAD_RESULT_CODE = 1;

    public static int requestCode = 10001;

    /**
     * Computed once when the class loads. The trailing "/" lets a file name be appended directly.
     */
    public static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    /**
     * Each Vector call is synchronized on its own, but a sequence such as check-then-remove is not
     * atomic across threads.
     */
    public static Vector<BugReport> activeItems = new Vector<BugReport>();

    public static Vector<FileRecord> recordList = new Vector<FileRecord>();

    public static Vector<BugReport> completedItems = new Vector<BugReport>();

    public static BugReport lastItem;

    public static BugReport selectedItem;

    public static String title = "";

    public static String statusText = "";

    public static int progressValue;
    public static ScreenChangeListener handler;

    public static TaskListener currentDialog;

    public static TaskObserver screenListener;

    public static TaskResultListener dialogListener;

    public static TaskListener primaryHandler;
    public static TaskListener secondaryHandler;

    public static TaskListener getPrimaryHandler() {
        return primaryHandler;
    }

    public static void setPrimaryHandler(TaskListener primaryHandler) {
        AppState.primaryHandler = primaryHandler;
    }

    public static TaskListener getSecondaryHandler() {
        return secondaryHandler;
    }

    public static void setSecondaryHandler(TaskListener secondaryHandler) {
        AppState.secondaryHandler = secondaryHandler;
    }

    public static void setUiHandler(ScreenChangeListener uiHandler) {
        AppState.handler = uiHandler;
    }

    public static void setDialogListener(TaskResultListener listener) {
        AppState.dialogListener = listener;
    }

    public static TaskObserver getScreenListener() {
        return screenListener;
    }

    public static void setScreenListener(TaskObserver screenListener) {
        AppState.screenListener = screenListener;
    }

    public static TaskListener getCurrentDialog() {
        return currentDialog;
    }

    public static void setCurrentDialog(TaskListener currentDialog) {
        AppState.currentDialog = currentDialog;
    }


    /**
     * PermissionManager requests the missing ones from this array when the user proceeds from its
     * explanation dialog.
     */
    public static final String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
             Manifest.permission.READ_PHONE_STATE};

    public static String serverUrl = "";
    public static String authToken = "";
    public static String username = "";
    public static String password = "";
    public static String deviceId = "";
    public static int retryCount;
    public static boolean defaultEnabled = true;
    public static boolean logEnabled;
    public static boolean syncEnabled;
    public static boolean wifiOnly;
    public static String filePath = "";
    public static boolean resumePending;
    public static boolean notificationsEnabled;
    /**
     * Volatile so a worker thread polling this flag sees a change made on another thread without
     * locking.
     */
    public static volatile boolean isPaused;
    public static boolean autoStart;
    public static boolean offlineMode;

    public static boolean compatibilityChecked;
    public static volatile boolean cancelRequested;

    /**
     * Color.rgb packs the channels into an ARGB int with full alpha.
     */
    public static final int colorPrimaryLight = Color.rgb(185, 224, 239);
    public static final int colorAccent = Color.rgb(119, 197, 225);

    public static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Unlike the other Vectors, this one starts null and must be assigned before anything is
     * added.
     */
    public static Vector<BugReport> downloadQueue;

    public static boolean downloadInProgress;
    public static boolean downloadsCancelled;

    /**
     * The session returned by request 101, used by the downloads.
     */
    public static String sessionId;

    public static volatile Thread workerThread;

    public static volatile ReportSender transferService;

    public static boolean updateAvailable;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
     */
    public static long oneDayMillis = 86400000;

    /**
     * Rebuilds the path from the external storage root plus "KFS/" and the marker file name on
     * every call, and returns whatever FileHandler.fileExists reports. It does not read or set
     * compatibilityChecked.
     */
    public static boolean isCompatibilityFilePresent(){
        String KFSFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/KFS/";
        String file = "MobAgent.compatibility";
        if(FileHandler.fileExists(KFSFilePath+file)){
            return true;
        }
        return false;
    }



}
