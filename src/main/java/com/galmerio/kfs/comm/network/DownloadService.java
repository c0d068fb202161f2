/*
 * Downloads one or more files over HTTP in the background and reports progress and the outcome
 * through a single status-bar notification. Each intent carries parallel lists of URLs and sizes
 * plus a destination directory. onHandleIntent resets the shared counters and blocks on a
 * DownloadTask, which starts one FileDownloadTask per URL and waits on each in turn, so files are
 * fetched one after another. Each file is written to a .tmp file, which is renamed and
 * media-scanned on success or deleted otherwise. failureCount and spaceLow are shared by every
 * task and decide the final notification text, and a 401 response triggers one session refresh and
 * retry.
 */
package com.galmerio.kfs.comm.network;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.crypto.Encryption;
import com.galmerio.kfs.database.ConnectionDataDatabase;
import com.galmerio.kfs.database.KeyDatabase;
import com.galmerio.kfs.model.ServerConfig;
import com.galmerio.kfs.ui.screens.DownloadManagerScreen;
import com.galmerio.kfs.util.MediaFileScanner;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Shows a summary notification for firmware or packages download.
 */
public class DownloadService extends IntentService {

    /**
     * The service itself, used both as the Context for databases and connections and as the
     * monitor object that waitForNetwork waits on and netConnectionEvent notifies.
     */
    private final Context notificationContext = this;
    /**
     * Every notify and cancel uses this one id, so each start, progress or result notification
     * replaces the previous one instead of stacking.
     */
    private final int notificationId = 0;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private DownloadTask downloadTask;
    /**
     * Files that failed in the current intent; zero at the end means success. Reset per intent and
     * incremented by both doDownloads and onFileDownloaded.
     */
    private int failureCount = 0;
    /**
     * Set when a file is larger than free storage, so the failure text can mention the full
     * memory.
     */
    private boolean spaceLow = false;
    /**
     * True only when the package type is 501; it selects notification titles and texts and is
     * passed to the download screen.
     */
    private boolean isFirmware = false;


    /**
     * PACKAGES_URL and PACKAGES_SIZE are parallel string lists: the size at index i belongs to the
     * URL at index i.
     */
    public static final String PACKAGES_URL = "PACKAGES_URL";
    public static final String PACKAGES_FILESIZE = "PACKAGES_SIZE";
    public static final String FILE_PATH = "FILE_PATH";
    public static final String DOWNLOAD_TYPE = "DOWNLOAD_TYPE";

    public static final String PACKAGE_TYPE = "PACKAGE_TYPE";

    public static final String CANCEL = "cancel";

    /**
     * Public static copies of the values last given to the notification builder; each notification
     * method rewrites them before building.
     */
    public static String mTitle = "";
    public static String mText = "";
    public static int mMax = 0;
    public static int mProgress = 0;
    public static boolean mIndeterminate = true;

    /**
     * Set only from the first URL of a batch and used as the firmware result title.
     */
    private String currentFileName = new String();

    /**
     * Stopping the service runs onDestroy, which cancels the running batch task.
     */
    public static void stopDownloads(
            Context context) {

        Intent intent = new Intent(
                context,
                DownloadService.class);
        context.stopService(intent);
    }

    public DownloadService() {
        super("NotificationService");
    }

    /**
     * onTaskRemoved exists only from API 14; removing the app's task cancels the batch and stops
     * the service.
     */
    @TargetApi(14)
    @Override
    public void onTaskRemoved(Intent rootIntent) {

        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    protected void onHandleIntent(
            Intent intent) {

        Bundle bundle = intent.getExtras();

        // The URL list must be present, and the size list must have at least as many entries,
        // because doDownloads advances both together.
        List<String> packagesUrl = bundle.getStringArrayList(PACKAGES_URL);
        ArrayList<String> packagesSize = bundle.getStringArrayList(PACKAGES_FILESIZE);
        String filePath = bundle.getString(FILE_PATH);

        // Must be a numeric string, or parseInt throws before any download starts.
        int packageType = Integer.parseInt(bundle.getString(PACKAGE_TYPE));

        resultReceiver = intent.getParcelableExtra(AppState.RESULT_RECEIVER_KEY);

        // One service instance can handle several intents in sequence, so counters from an earlier
        // batch must not carry over.
        failureCount = 0;
        spaceLow = false;

        if (packageType == 501) {
            isFirmware = true;
        }
        else {
            isFirmware = false;
        }

        // An empty list only logs an error; no notification is shown.
        if (!packagesUrl.isEmpty()) {
            startDownloads(
                    packagesUrl,
                    packagesSize,
                    filePath);
        }
        else {

            AccessLogger.getInstance().logServer("No download URLs.", "ERROR: ");
        }
    }

    /**
     * Builds a fresh builder on each call, which resets an earlier result's dismissible state to
     * an ongoing, indeterminate progress notification. It is called once per batch and again for
     * each file.
     */
    private void showStartNotification(String tag) {

        mTitle = tag;
        mText = getString(R.string.DOWNLOADING);
        mMax = 0;
        mProgress = 0;
        mIndeterminate = true;

        notificationBuilder = new NotificationCompat.Builder(
                this)
                .setSmallIcon(R.drawable.ic_archive_white_24dp)
                .setContentTitle(mTitle)
                .setContentText(mText)
                .setTicker(mTitle)
                .setWhen(currentTimeMillis())
                .setProgress(mMax, mProgress, mIndeterminate)
                .setOngoing(true);

        Intent intent = new Intent(this, DownloadManagerScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(DOWNLOAD_TYPE, isFirmware);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // DOWNLOAD_TYPE extra with the current value.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pi);

        // updateProgress and showResult use this manager and builder, so showStartNotification
        // must run before them.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * progress is a percentage, so the maximum is fixed at 100 and the bar switches from
     * indeterminate to determinate.
     */
    private void updateProgress(
            int progress) {

        mMax = 100;
        mProgress = progress;
        mIndeterminate = false;

        notificationBuilder.setProgress(mMax, mProgress, mIndeterminate);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Max 0 with indeterminate false removes the progress bar, and setOngoing(false) lets the user
     * dismiss the final notification.
     */
    private void showResult(
            String result) {

        if (isFirmware) {
            mTitle = currentFileName;
        }
        else {
            mTitle = getString(R.string.FIRMWARE_PACKAGE_SCREEN_TITLE);
        }
        mText = result;
        mMax = 0;
        mProgress = 0;
        mIndeterminate = false;

        notificationBuilder.setContentTitle(mTitle);

        notificationBuilder.setContentText(mText);

        notificationBuilder.setProgress(mMax, mProgress, mIndeterminate);

        notificationBuilder
                .setWhen(currentTimeMillis())
                .setOngoing(false);

        // On API 16 the old notification is cancelled first, so the result is posted as a new
        // notification rather than as an update.
        if (Build.VERSION.SDK_INT == 16) {
            notificationManager.cancel(notificationId);
        }

        // Both success and failure send the same true flag, so the receiver learns only that the
        // batch ended, not how it went.
        if (resultReceiver != null) {

            Bundle resultData = new Bundle();
            resultData.putBoolean(
                    AppState.RESULT_RECEIVER_KEY,
                    true);

            resultReceiver.send(
                    AppState.DOWNLOAD_RESULT_CODE,
                    resultData);
        }

        notificationManager.notify(
                notificationId,
                notificationBuilder.build());
    }

    private void notifySuccess() {

        String text = new String();
        if (isFirmware) {
            text = getString(R.string.DOWNLOAD_COMPLETE);
        }
        else {
            text = getString(R.string.NOTIFICATION_SUCCESSFULLY_DOWNLOADED_ALL_FILES);
        }

        showResult(text);
    }

    /**
     * For firmware the text is a single message: the memory-full text if spaceLow is set,
     * otherwise a generic failure. For packages the failure string is used as a format pattern
     * with failureCount as its argument. For example, two failures with low space give the
     * formatted text, a space, then the memory-full message.
     */
    private void notifyFailure() {

        String text = new String();
        // Failure message
        text = getString(R.string.NOTIFICATION_FAILED_TO_DOWNLOAD_FILES);

        // Space low message
        String spaceLowMessage = getString(R.string.GET_DATA_MEMORY_FULL);

        if (isFirmware && !spaceLow) {
            text = getString(R.string.DOWNLOAD_FAILED);
        }
        else if (isFirmware && spaceLow) {
            text = spaceLowMessage;
        }
        else {
            // This case is for packages download
            if (spaceLow) {
                text = String.format(
                        text,
                        failureCount) + " " + spaceLowMessage;
            }
            else {
                text = String.format(
                        text,
                        failureCount);
            }
        }

        showResult(text);
    }

    @Override
    public void onDestroy() {

        // Covers stopDownloads and any other destruction of the service while a batch is running.
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        super.onDestroy();
    }

    private ResultReceiver resultReceiver;

    /**
     * Runs on the IntentService worker thread and blocks on get(), so onHandleIntent does not
     * return until the batch ends. Cancellation or interruption thrown by get() is only printed.
     */
    private void startDownloads(
            List<String> urls,
            List<String> sizeList,
            String filepath) {

        downloadTask = new DownloadTask(
                urls,
                sizeList,
                filepath);

        SessionHelper.executeTask(
                downloadTask,
                new Void[0]);

        // Block here until all downloads are finished
        try {
            downloadTask.get();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs every file of one intent in order and reports the combined result once.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, Void> {

        List<String> urls;
        List<String> sizes;
        String filePath;
        FileDownloadTask currentFileTask;


        @Override
        protected Void doInBackground(
                Void... voids) {

            return doDownloads(voids);
        }

        @Override
        protected void onPostExecute(
                Void result) {

            onDownloadsFinished(result);
        }

        public DownloadTask(
                List<String> url,
                List<String> size,
                String path) {

            urls = url;
            sizes = size;
            filePath = path;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // The first URL's file name becomes both the initial notification title and
            // currentFileName.
            if (!urls.isEmpty()) {

                String url = urls.get(0);
                String fileName = fileNameFromUrl(url);
                currentFileName = fileName;
                showStartNotification(fileName);
            }
            else {
                AccessLogger.getInstance().logServer("No download URLs.", "ERROR: ");
            }
        }

        protected Void doDownloads(
                Void... voids) {

            // The loop ends on cancellation of this task, the global AppState.downloadsCancelled
            // flag, or the end of the URL list. Blocking on each file's get() keeps at most one
            // file download running at a time.
            Iterator<String> urlIt = urls.iterator();
            Iterator<String> sizeIt = sizes.iterator();
            while (!isCancelled() && !AppState.downloadsCancelled && urlIt.hasNext()) {
                String url = urlIt.next();
                String size = sizeIt.next();

                // Sequential downloads, blocking here until currentFile download is finished
                currentFileTask = startFileDownload(
                        url,
                        size);

                try {
                    currentFileTask.get();
                }
                catch (Exception ex) {
                    // An exception from get(), for example after the file task was cancelled, is
                    // counted as a failed file.
                    failureCount++;
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {

            // Cancellation and normal completion both go through reportCompletion, which picks the
            // outcome from the cancel flags.
            reportCompletion();
            super.onCancelled();
        }

        protected void onDownloadsFinished(
                Void result) {

            reportCompletion();
            super.onPostExecute(result);
        }

        private void reportCompletion() {

            // Example: three files with one failure leave failureCount at 1, so notifyFailure
            // runs.
            if (!AppState.downloadsCancelled && !isCancelled()) {
                if (failureCount == 0) {
                    notifySuccess();
                }
                else {
                    notifyFailure();
                }
            }
            else {
                // When cancelled, the in-flight file is cancelled too and the notification is
                // removed instead of showing a result.
                if (currentFileTask != null) {
                    currentFileTask.cancel(true);
                }
                cancelNotification(notificationId);
            }
        }

        private FileDownloadTask startFileDownload(
                String url,
                String size) {

            FileDownloadTask task = new FileDownloadTask(
                    url,
                    size,
                    filePath);

            SessionHelper.executeTask(
                    task,
                    new String[0]);
            return task;
        }

        private void cancelNotification(
                int notificationId) {

            if (notificationManager != null) {
                notificationManager.cancel(notificationId);
            }
        }
    }

    /**
     * Downloads one URL into the destination directory. It also listens for network events, so it
     * can pick up a refreshed session id after a 401.
     */
    private class FileDownloadTask extends AsyncTask<String, Integer, String> implements NetworkEventListener {
        // Download buffer size: 8K.
        private final short MAX_DOWNLOAD_BUFFER_SIZE = 8 * 1024;
        /**
         * Upper bound, in milliseconds, on the wait for a session refresh after a 401.
         */
        private final int CONNECTION_TIMEOUT = 10 * 1000;

        String url;
        int totalSize;
        String fileName;
        String sessionId;
        String destinationDir;
        File tempFile;
        File finalFile;
        /**
         * Set only after the whole body has been copied; onFileDownloaded checks this flag, not
         * the returned status string.
         */
        boolean completed = false;

        @Override
        protected String doInBackground(
                String... params) {

            return downloadFile(params);
        }

        @Override
        protected void onPostExecute(
                String result) {

            onFileDownloaded(result);
        }

        @Override
        protected void onProgressUpdate(
                Integer... progress) {

            publishProgressUpdate(progress);
        }

        /**
         * A size of "-1" means unknown and is later replaced by the response content length. A
         * non-numeric size throws NumberFormatException here. The file name comes from the URL
         * before the escaping done in downloadFile.
         */
        public FileDownloadTask(
                String fileUrl,
                String fileSize,
                String destDir) {

            url = fileUrl;
            totalSize = Integer.parseInt(fileSize);
            destinationDir = destDir;
            fileName = fileNameFromUrl(url);
            sessionId = AppState.sessionId;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            // Each file restarts the notification with its own name and an indeterminate bar.
            showStartNotification(fileName);
        }

        /**
         * Returns a status string. Every return except the final one leaves completed false, so
         * the file is later counted as a failure.
         */
        protected String downloadFile(
                String... strings) {

            HttpConnection urlConnection = null;
            InputStream input = null;
            OutputStream output = null;

            if (!SessionHelper.isNetworkAvailable()) {
                return "no connection";
            }

            // The stored key decrypts the saved server configuration. Its device id is passed to
            // openConnection on the 401 retry.
            Encryption encryption = new Encryption(
                    KeyDatabase
                            .getInstance(notificationContext)
                            .getKey());
            ConnectionDataDatabase cdd = ConnectionDataDatabase.getInstance(
                    notificationContext,
                    encryption);
            final ServerConfig cd = cdd.load();
            if (cd == null) {
                return "cd is null";
            }
            String ur = cd.getDeviceId();

            // Only spaces and backslashes are escaped, e.g. "a b\c.zip" becomes "a%20b%5cc.zip".
            url = url.replace(
                    " ",
                    "%20");
            url = url.replace(
                    "\\",
                    "%5c");

            try {
                urlConnection = new HttpConnection(
                        notificationContext,
                        url);

                urlConnection.setRequestMethod(true);

                int responseCode = urlConnection.getResponseCode();

                // if 401, refresh session and try again
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    urlConnection.disconnect();
                    // The retry happens once, whether or not the refresh succeeded; a second 401
                    // ends the download through the non-OK check below.
                    waitForNetwork();
                    // reopen connection
                    urlConnection = this.openConnection(
                            ur,
                            sessionId);
                    responseCode = urlConnection.getResponseCode();
                }

                if (responseCode != HttpURLConnection.HTTP_OK) {
                    return "response: " + responseCode + ", msg: " + urlConnection.getResponseMessage();
                }

                // A size of -1 given by the caller is replaced by the server-reported length
                // before the space check.
                if (totalSize == -1) {
                    totalSize = urlConnection.getContentLength();
                }

                // This sets the shared spaceLow flag, so a single oversized file changes the final
                // failure message for the whole batch.
                if (!hasEnoughSpace(totalSize)) {
                    spaceLow = true;
                    return "not enough space";
                }

                // Writing to a .tmp name means a partial download never appears under the final
                // name.
                tempFile = new File(destinationDir + "/" + fileName + ".tmp");
                finalFile = new File(destinationDir + "/" + fileName);

                input = urlConnection.getInputStream();
                output = new FileOutputStream(tempFile);

                byte data[] = new byte[MAX_DOWNLOAD_BUFFER_SIZE];
                int count = -1;
                long bytesRead = 0;
                int progress = -1;
                int lastProgress = progress;

                while ((count = input.read(data)) != -1) {

                    // Cancellation is checked once per chunk read, i.e. at most every 8 KB.
                    if (isCancelled() || AppState.downloadsCancelled) {
                        return "cancelled";
                    }

                    bytesRead += count;

                    // The size check avoids division by zero. Example: with totalSize 1,000,000,
                    // after 8,192 bytes progress is 0 (0 minus -1 is 1, not published); after
                    // 16,384 bytes progress is 1, the gap is 2, and 1 is published.
                    if (totalSize > 0) {
                        // Integer division truncates the percentage
                        progress = (int) ((bytesRead * 100) / totalSize);
                        if (progress - lastProgress > 1) {
                            // Publish only when progress advanced by more than one percent
                            lastProgress = progress;
                            publishProgress(progress);
                        }
                    }
                    output.write(
                            data,
                            0,
                            count);
                }
                completed = true;
                return "completed";
            }
            catch (Throwable t) {
                t.printStackTrace();
                return "exception: " + t.toString();
            }
            finally {

                // Runs on every return path above, releasing the connection and both streams.
                try {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (output != null) {
                        output.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {

            // A cancelled task skips onPostExecute, so its partial temp file is removed here, and
            // failureCount is not raised by this task.
            deleteFile(tempFile);
            super.onCancelled();
        }

        protected void onFileDownloaded(
                String result) {

            // On success the .tmp file is renamed to the final name and scanned into the media
            // store. Otherwise the partial file is removed and the failure is counted.
            if (completed) {
                tempFile.renameTo(finalFile);
                registerFile(finalFile);
            }
            else {
                deleteFile(tempFile);
                failureCount++;
            }
            super.onPostExecute(result);
        }

        private void registerFile(
                File file) {

            // Scans the path of finalFile, so the file shows up to media-aware apps.
            String filePath = finalFile.getAbsolutePath();
            new MediaFileScanner(notificationContext).scanPath(filePath);
        }

        protected void publishProgressUpdate(Integer... progress) {
            updateProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        /**
         * True when free storage minus the needed bytes is not negative, e.g. 100 free and 100
         * needed gives true.
         */
        private boolean hasEnoughSpace(int bytes) {
            return DeviceInfo.getAvailableStorage() - bytes >= 0;
        }

        /**
         * Registers this task for network events, starts a session refresh, then waits on the
         * shared monitor until netConnectionEvent notifies or the timeout passes. An interruption
         * is thrown out into downloadFile's catch, which fails the file.
         */
        private void waitForNetwork() throws InterruptedException {

            HttpInternalService.setNetConnectionListener(this);

            SessionHelper.refreshToken(notificationContext);

            synchronized (notificationContext) {
                notificationContext.wait(CONNECTION_TIMEOUT);
            }
        }

        private HttpConnection openConnection(
                String deviceId,
                String token)
                throws IOException, HttpConnection.ConnectionException {

            HttpConnection urlConnection = new HttpConnection(
                    notificationContext,
                    url);

            urlConnection.setRequestMethod(true);
            return urlConnection;
        }

        @Override
        public void netConnectionEvent(
                NetworkEvent event) {

            // Only events with request id 101 are handled. A 200 status stores the message as the
            // new session id both globally and in this task. Any 101 event wakes the waiting
            // download, even a failed one, so the retry does not wait the full timeout.
            int requestId = event.getRequestId();
            int statusCode = event.getStatusCode();
            String data = event.getMessage();
            String sessionID = null;

            if (requestId == 101) {

                if (statusCode == 200) {
                    sessionID = data;
                    AppState.sessionId = sessionID;
                    this.sessionId = sessionID;
                }
                synchronized (notificationContext) {
                    notificationContext.notify();
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////
    // SYSTEM WRAPPERS /////////////////////////////////////////
    ////////////////////////////////////////////////////////////
    private void deleteFile(
            File file) {

        // Null-safe; it also removes the file's entry from the media store.
        if (file != null && file.exists()) {
            file.delete();
            new MediaFileScanner(notificationContext).removeFromMediaStore(file);
        }
    }

    private long currentTimeMillis() {

        long time = System.currentTimeMillis();
        return time;
    }

    private String fileNameFromUrl(
            String url) {

        String regex = "\\\\";
        String segments[];
        if (url.contains(Pattern.quote("?"))) {
            segments = url.split(regex);
        }
        else {
            segments = url.split(Pattern.quote("?"))[0].split(Pattern.quote("/"));
        }
        return segments[segments.length - 1];
    }
}
