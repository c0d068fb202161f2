/*
 * Keeps send counters per device and byte totals per report, shared through one instance and
 * updated from queue data events. handleQueueDataEvent reads the event code and connection
 * settings, registers devices and reports, moves the counters and posts status or message events
 * through SessionHelper. A device is finished when its sent plus error counts equal its total, and
 * its counters are then replaced with zeroed ones.
 */
package com.galmerio.kfs.ui.components;

import android.util.Log;

import com.galmerio.kfs.events.queue.QueueDataEvent;
import com.galmerio.kfs.events.queue.QueueDataListener;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.model.ConnectionSettings;
import com.galmerio.kfs.database.QueueDataStore;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

public class SendingMonitor implements QueueDataListener {

    /**
     * SendingMonitorクラスのインスタンス */
    private static SendingMonitor instance = null;

    /**
     * Holds counters per device ID. Entries exist only after addDevice, and the counter methods
     * ignore unknown IDs. Those methods need a non-null ID because Hashtable rejects null keys.
     */
    private Hashtable<String, SendingDevice> devices = new Hashtable<String, SendingDevice>();

    private Hashtable<String, Integer> reports = new Hashtable<String, Integer>();

    /**
     * SendingMonitorクラスのコンストラクタを生成する。
     */
    private SendingMonitor() {
        // do nothing
    }

    /**
     * Created on the first call and reused after that, so every caller shares the same two tables.
     */
    public static SendingMonitor getInstance() {
        if (instance == null) instance = new SendingMonitor();
        return instance;
    }

    /**
     * An existing entry is kept as it is. clearDevice, by contrast, acts only on existing entries
     * and swaps in zeroed counters.
     */
    public void addDevice(String deviceId) {
        if (deviceId != null && !devices.containsKey(deviceId)) {
            devices.put(deviceId, new SendingDevice());
        }
    }

    public void clearDevice(String deviceId) {
        if (deviceId != null && devices.containsKey(deviceId)) {
            devices.put(deviceId, new SendingDevice());
        }
    }

    public void addReport(String reportId) {
        if (reportId != null) {
            // Putting 0 also restarts the total of a report that was already added.
            reports.put(reportId, 0);
        }
    }

    public void updateReport(String reportId, int bytesSize) {
        if (reportId != null && reports.containsKey(reportId)) {
            // Example: 1000 bytes stored plus 500 gives 1500. Reports that were never added are
            // ignored.
            int sumSize = reports.get(reportId) + bytesSize;
            reports.put(reportId, sumSize);
        }
    }

    /**
     * @param reportId
     *            report ID
     * @return total bytes sent
     */
    public int getBytesSent(String reportId) {
        Integer bytesSent = reports.get(reportId);
        return bytesSent == null ? 0 : bytesSent.intValue();
    }

    public int getTotalCount(String deviceId) {
        if (devices.containsKey(deviceId)) {
            return devices.get(deviceId).totalCount.intValue();
        }
        return 0;
    }

    public void setTotalCount(String deviceId, int count) {
        if (devices.containsKey(deviceId)) {
            devices.get(deviceId).totalCount.set(count);
        }
    }

    public void decrementTotalCount(String deviceId) {
        // At 0 the call is ignored, so the total never goes negative here.
        if (devices.containsKey(deviceId) && devices.get(deviceId).totalCount.get() >= 1) {
            devices.get(deviceId).totalCount.decrementAndGet();
        }
    }

    public void incrementTotalCount(String deviceId) {
        if (devices.containsKey(deviceId)) {
            devices.get(deviceId).totalCount.incrementAndGet();
        }
    }

    public int getSentCount(String deviceId) {
        if (devices.containsKey(deviceId)) {
            return devices.get(deviceId).sentCount.intValue();
        }
        return 0;
    }

    public void incrementSentCount(String deviceId) {
        if (devices.containsKey(deviceId)) {
            devices.get(deviceId).sentCount.incrementAndGet();
        }
    }

    public void incrementErrorCount(String deviceId) {
        if (devices.containsKey(deviceId)) {
            devices.get(deviceId).errorCount.incrementAndGet();
        }
    }

    public boolean hasCompletedSending(String deviceId) {
        if (devices.containsKey(deviceId)) {
            int sent = devices.get(deviceId).sentCount.intValue();
            int error = devices.get(deviceId).errorCount.intValue();
            int total = devices.get(deviceId).totalCount.get();
            Log.d("sending-bugs", String.format(
                    "%s | total = %d : sent = %d + error = %d",
                    deviceId, total, sent, error));
            // The test is exact equality. Total 3 with sent 2 and error 1 is done, but sent 2 and
            // error 1 against total 2 is not. A device with all three counters at 0 also counts as
            // done.
            if (sent + error == total) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void handleQueueDataEvent(QueueDataEvent event) {
        String deviceId;
        String reportId = null;
        int subCode = 0;
        int state;
        int subState;
        int eventCode = event.getEventCode();
        ConnectionSettings connectionSettings = event.getConnectionSettings();
        
        // The state is read once, with a null argument. The setDeviceStatus calls below don't
        // change this local copy.
        state = SessionHelper.getDeviceState((String) null);
        // Without settings, only a device ID is known, taken from AppState.lastItem. reportId
        // stays null and subCode stays 0, so 802 falls to its default branch and 803 does nothing.
        if(connectionSettings == null){
        	deviceId = AppState.lastItem.getUserName();
        }else{
        	deviceId = connectionSettings.getHost();
        	reportId = connectionSettings.getPath();
        	// The timeout-seconds field carries the sub-code that selects the branches below.
        	subCode = connectionSettings.getTimeoutSeconds();
        }
        
        switch (eventCode) {
            // Registers the report and device if they are new and counts one more item. Status
            // becomes 90011 unless the state read above is already 90014; in that case only a
            // status event is posted.
            case 801:
                SessionHelper.postMessageEvent(reportId);
                addReport(reportId);
                addDevice(deviceId);
                incrementTotalCount(deviceId);
                subState = state;
                if (subState != 90014) {
                    SessionHelper.setDeviceStatus(deviceId, 90011);
                } else {
                    SessionHelper.postStatusEvent(deviceId);
                }

                break;

            case 802:
                SessionHelper.postMessageEvent(reportId);

                switch (subCode) {
                    case 30:
                        addReport(reportId);
                        addDevice(deviceId);
                        incrementTotalCount(deviceId);
                        subState = state;
                        if (subState != 90014) {
                            SessionHelper.setDeviceStatus(deviceId, 90011);
                        } else {
                            SessionHelper.postStatusEvent(deviceId);
                        }

                        break;

                    case 31:
                        // Errors count toward completion the same way successes do. When the last
                        // item fails, the counters are reset, but status 90013 stays.
                        incrementErrorCount(deviceId);
                        SessionHelper.setDeviceStatus(deviceId, 90013);
                        if (hasCompletedSending(deviceId)) {
                            clearDevice(deviceId);
                        }

                        break;

                    case 32:
                        // Example with total 2: the first success gives 1 + 0, which is not done.
                        // The second gives 2 + 0, so the device is set to 90012 and reset.
                        incrementSentCount(deviceId);
                        SessionHelper.postStatusEvent(deviceId);
                        if (hasCompletedSending(deviceId)) {
                            SessionHelper.setDeviceStatus(deviceId, 90012);
                            clearDevice(deviceId);
                        }

                        break;


                    case 33:
                        if (state != 90014) {
                            SessionHelper.setDeviceStatus(deviceId, 90014);
                        }

                        break;

                    default:
                        break;
                }

                break;

            case 803:
                // Sub-codes 30 and 33 take one item off the total and drop the report's byte sum.
                // Example: total 3 with sent 2 falls to 2, which now completes the device.
                if (subCode == 30 || subCode == 33) {
                    decrementTotalCount(deviceId);
                    SessionHelper.postStatusEvent(deviceId);
                    reports.remove(reportId);
                    if (hasCompletedSending(deviceId)) {
                        SessionHelper.setDeviceStatus(deviceId, 90012);
                        clearDevice(deviceId);
                    }
                }

                break;

            case 804:
                // The entry is removed rather than zeroed, so counter calls for this device are
                // ignored until addDevice runs again.
                devices.remove(deviceId);
                // drop reports whose queued data no longer exists
                Enumeration<String> report = reports.keys();
                // Hashtable key enumerations are not fail-fast, so removing entries during this
                // walk does not throw.
                while (report.hasMoreElements()) {
                    String rptId = report.nextElement();
                    if (QueueDataStore.getInstance(AppState.appContext).loadQueueData(rptId) == null) {
                        reports.remove(rptId);
                    }
                }

                break;

            default:
                break;
        }
    }


    public class SendingDevice {
        public AtomicInteger totalCount;
        public AtomicInteger sentCount;
        public AtomicInteger errorCount;

        public SendingDevice() {
            totalCount = new AtomicInteger();
            sentCount = new AtomicInteger();
            errorCount = new AtomicInteger();
        }

    }
}
