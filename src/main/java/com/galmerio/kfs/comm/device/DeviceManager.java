/*
 * Routes device requests from the app to DeviceCommandThread workers and turns each worker's
 * DeviceCommand result into a DeviceEvent for the one static DeviceEventListener. Most public
 * request methods start their own thread and branch on the device's connection type: USB, BT or
 * WIFI, or NONE, which is replaced by a fresh USB discovery. On the direct paths they start the
 * worker and join it. A USB accessory without permission is handed to
 * UsbConnector.requestPermission with an event id instead of being run. Batch methods reset
 * expectedCount, completedCount and the devices list, which onCommandResult then fills. The
 * single-device methods set singleRequest so that each result is forwarded on its own.
 */
package com.galmerio.kfs.comm.device;

import android.content.Context;

import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.comm.device.bluetooth.PairedDeviceLister;
import com.galmerio.kfs.comm.device.event.DeviceCommand;
import com.galmerio.kfs.comm.device.event.DeviceCommand.CommandType;
import com.galmerio.kfs.comm.device.event.DeviceCommandListener;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.comm.device.event.DeviceEventListener;
import com.galmerio.kfs.comm.device.usb.UsbConnector;
import com.galmerio.kfs.comm.device.usb.UsbAccessoryDevice;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.NsdStore;
import com.galmerio.kfs.database.ReportHandler;
import com.galmerio.kfs.database.SnapshotSettings;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.BugReport.ConnectionType;
import com.galmerio.kfs.model.FileRecord;
import com.galmerio.kfs.model.SeparatedPair;
import com.galmerio.kfs.model.SessionInfo;
import com.galmerio.kfs.ui.components.SavingMonitor;
import com.galmerio.kfs.util.AppPreferences;

import java.util.Vector;

/**
 * DeviceManager sends connected device information back to the caller.
 */
public class DeviceManager implements DeviceCommandListener {
    /** The bug reports. */
    private Vector<BugReport> devices = new Vector<BugReport>();
    
    /** The listener. */
    private static DeviceEventListener deviceEventListener;
    
    /** The manager. */
    private static DeviceCommandListener instance;
    
    /** The expected count. */
    private int expectedCount;
    
    /** The completed count. */
    private int completedCount;
    
    /** The snapshot results. */
    private Vector<FileRecord> snapshotResults;
    
    /**
     * Holds the empty vector that getSnapshots reports when it is given no records; getSnapshots
     * replaces it with a new empty vector on every call, so the listener never receives the
     * caller's own vector in that case.
     */
    private Vector<FileRecord> snapshots;
    
    /** <code>true</code> if single connection status is fetched. */
    private boolean singleRequest;
    
    /** The Application context. */
    private final Context context;

    /**
     * DeviceManager constructor.
     * 
     * @param context The Application context.
     */
    public DeviceManager(Context context) {
        // Kept for the whole life of the manager and passed to every UsbConnector,
        // DeviceCommandThread, settings store and handler that the requests create.
        this.context = context;
    }
    
    /**
     * Set the DeviceEventListener object
     * 
     * @param listener The listener
     */
    public static void setDeviceEventListener(DeviceEventListener listener) {
        // The field is static, so one listener is shared by every DeviceManager. Every event this
        // class produces goes through it, and a request that reaches a reporting step while it is
        // still null throws a NullPointerException on the thread doing the reporting.
        deviceEventListener = listener;
    }
    
    /**
     * Returns the device listener object.
     * 
     * @return Listener object
     */
    public static DeviceEventListener getDeviceEventListener() {
        // onCommandResult and getSnapshots read the listener through this getter; it returns
        // whatever was set last, possibly null.
        return deviceEventListener;
    }
    
    /**
     * Sets the device manager instance.
     * 
     * @param manager The device manager
     */
    public static void setInstance(DeviceCommandListener manager) {
        // Replaces the shared instance outright, so later getInstance calls return this object and
        // ignore their context argument, even when it is some other DeviceCommandListener.
        DeviceManager.instance = manager;
    }
    
    /**
     * Gets the device manager instance.
     * 
     * @return the instance
     */
    public static DeviceCommandListener getInstance(Context context) {
        // Lazy creation: only the first call with no instance uses its context, and contexts
        // passed on later calls are ignored while an instance exists.
        if (instance == null) {
            instance = new DeviceManager(context);
        }
        return instance;
    }

    /**
     * Request snapshots.
     * 
     * @param serialNumber The serial number associated with this snapshot
     */
    public void requestSnapshots(String serialNumber) {
        // Builds one FileRecord per snapshot type configured in SnapshotSettings. Each record
        // carries the serial number as its file name, because getSnapshots finds the device by the
        // first record's file name.
        Vector<FileRecord> snapshots = new Vector<FileRecord>();
        int[] snapshotTypes = SnapshotSettings.getInstance(context).getSnapshotTypes();
        
        for (int i = 0; i < snapshotTypes.length; i++) {
            FileRecord snapshot = new FileRecord();
            snapshot.setFileName(serialNumber);
            snapshot.setFileType(snapshotTypes[i]);
            // Types 64 and 128 get file size 412 and every other type gets 410; for a configured
            // list {8, 128} the records end up with sizes 410 and 412.
            if (snapshotTypes[i] == 64 || snapshotTypes[i] == 128) {
                snapshot.setFileSize(412);
            } else {
                snapshot.setFileSize(410);
            }
            snapshots.addElement(snapshot);
        }
        // Hands the records to the batch snapshot path. With no configured types the vector is
        // empty, and getSnapshots then reports the empty case without contacting any device.
        getSnapshots(snapshots);
    }

    /**
     * Gets a list of connected devices.
     * 
     * @param isUsbOnly <code>true</code> if we're only looking for USB devices
     */
    public void getDevices(final boolean isUsbOnly) {
        // The scan runs on its own thread and the method returns at once. The only result is a
        // DeviceEvent with code 100 and value 1000 whose data is the collected list, sent even
        // when that list is empty.
        new Thread(new Runnable() {
            public void run() {
                Vector<BugReport> devices = new Vector<BugReport>();
                // With isUsbOnly true, both the Bluetooth pairing list and the stored WiFi devices
                // are skipped and only USB discovery runs.
                if (!isUsbOnly) {
                    // Get paired BT devices.
                    PairedDeviceLister lister = new PairedDeviceLister(DeviceInfo.getBluetoothAdapter());
                    // Paired Bluetooth devices come first in the result list, in the order the
                    // lister returns them.
                    devices.addAll(lister.listPairedDevices());
    
                    // Get WiFi device.
                    Vector<BugReport> mfpList = MfpDeviceHandler.getInstance(context).getAllDevices();
                    
                    // Add only one device.
                    BugReport mfpFound = null;
                    boolean isWifiFound = false;
                    // Only the first stored device whose connection type is WIFI is added, in
                    // getAllDevices order. The flag keeps a null out of the list when no stored
                    // device is WIFI or the store is empty.
                    if (!mfpList.isEmpty()) {
                        for (BugReport mfp : mfpList) {
                            if (mfp.getConnectionType().equals(ConnectionType.WIFI)) {
                                mfpFound = mfp;
                                isWifiFound = true;
                                break;
                            }
                        }
                    } 
                    if (isWifiFound) {
                        devices.add(mfpFound);
                    }
                }
                
                // Get USB device.
                UsbConnector connector = new UsbConnector(context);
                // discoverDevice may return null when no USB device is present; the null check
                // keeps it out of the list, so the list holds at most one USB entry.
                BugReport usbDevice = connector.discoverDevice();
                if (usbDevice != null) {
                    devices.add(usbDevice);
                }
                // The final order is paired Bluetooth devices, then at most one WiFi device, then
                // at most one USB device, and the listener is called on this scan thread.
                deviceEventListener.deviceEvent(new DeviceEvent(100, 1000, devices));
            }
        }).start();
    }
    
    /**
     * Get device info.
     * 
     * @param devices The data fields we want to get
     */
    public void getDeviceInfo(final Vector<BugReport> devices) {
        // The counters and the shared devices list are reset on the caller's thread before the
        // worker thread starts, so onCommandResult counts this batch from zero.
        this.expectedCount = 0;
        this.completedCount = 0;
        this.devices = new Vector<BugReport>();
        new Thread() {
            public void run() {
                // With a null or empty vector the listener gets 101/1001 carrying the freshly
                // emptied devices list, and expectedCount stays 0.
                if (devices == null || devices.isEmpty()) {
                    AccessLogger.getInstance().logDevice("Null argument or no info to retrieve.",
                            "ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(101,
                            1001, DeviceManager.this.devices));
                    return;
                } 
                // Clearing singleRequest makes onCommandResult collect GET_DEVICE_INFO results
                // into devices and count them, instead of forwarding each one.
                singleRequest = false;
                // expectedCount is the number of entries, including null entries and entries that
                // end as -3, because every branch below ends in one call to onCommandResult except
                // the USB entries left waiting for permission.
                expectedCount = devices.size();
                UsbConnector usbConnector = new UsbConnector(context);
                BugReport usb = null;
                UsbAccessoryDevice acc = null;
                
                // Devices are handled one after another: each started worker is joined before the
                // next entry is examined, so commands within a batch never run at the same time.
                for (int i = 0; i < devices.size(); i++) {
                    BugReport device = devices.elementAt(i);
                    // The loop index becomes the command id, tying each result to its position in
                    // the input vector.
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, i, DeviceCommand.CommandType.GET_DEVICE_INFO, device, null, false);
                    thread.setListener(DeviceManager.this);
                    
                    BugReport mfpDevice = device;
                    
                    // An entry with connection type NONE is replaced, for the branch choice only,
                    // by whatever USB device discovery finds now, which may be null; the worker
                    // itself was built with the original entry.
                    if (mfpDevice != null
                            && mfpDevice.getConnectionType() == ConnectionType.NONE) {
                        UsbConnector connector = new UsbConnector(context);
                        mfpDevice = connector.discoverDevice();
                    }
                    if (mfpDevice != null
                            && mfpDevice.getConnectionType() == BugReport.ConnectionType.USB) {
                        // The accessory is looked up by the device's user name. acc and usb are
                        // declared outside the loop, so after it they hold the values set by the
                        // last USB entries that reached them.
                        acc = usbConnector.findAccessoryBySerial(mfpDevice.getUserName());
                        thread.setUsbDevice(acc);
                        if (acc == null) {
                            // A missing accessory is reported straight into onCommandResult with
                            // code -3 on this thread, so it still counts toward expectedCount and
                            // adds nothing to devices.
                            thread.getListener().onCommandResult(new DeviceCommand(
                                    CommandType.GET_DEVICE_INFO, -3,
                                    mfpDevice));
                        } else if (usbConnector.getAccessoryManager().hasPermission(acc)) {
                            AccessLogger.getInstance().logDevice("USB permission OK",
                                    "INFO: ");
                            // With permission already granted, the command runs now and this
                            // thread waits for it before moving to the next device.
                            thread.start();
                            try {
                                thread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Without permission the device is only remembered; the single
                            // permission request for the batch is made after the loop.
                            usb = mfpDevice;
                        }
                    } else if (mfpDevice != null
                            && (mfpDevice.getConnectionType() == ConnectionType.BT || mfpDevice
                                    .getConnectionType() == ConnectionType.WIFI)) {
                        // Bluetooth and WiFi devices need no permission and run directly.
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                    } else {
                        // Every other case, such as a null entry, a failed discovery or a
                        // connection type the branches above do not handle, is reported as -3 with
                        // whatever device object is at hand, possibly null.
                        thread.getListener().onCommandResult(new DeviceCommand(
                                CommandType.GET_DEVICE_INFO, -3,
                                mfpDevice));
                    }
                    
                }
                // The connector gets request id devices.size(), one past the last loop index,
                // along with the remembered device, the accessory in acc and event id 101.
                if (usb != null) {
                    usbConnector.setRequestId(devices.size());
                    usbConnector.setDevice(usb);
                    usbConnector.requestPermission(context, acc,
                            101);
                }
            }
        }.start();
    }

    /**
     * Get device info.
     * 
     * @param device Device object instance
     */
    public void getDeviceInfo(BugReport device, int id) {
        // singleRequest is set on the caller's thread before anything else, so onCommandResult
        // forwards this result as its own 101 event rather than adding it to a batch.
        this.singleRequest = true;
        AccessLogger.getInstance().logDevice("Getting device info ",
                "INFO: ");
        
        // When NsdStore holds a service, the command is started without checking the device for
        // null. Otherwise a null device is rejected.
        if (NsdStore.getInstance(context).getNsdService() != null) {
            new Thread(new Runnable() {
                public void run() {

                    // The caller's id becomes the command id. The join happens inside a separate
                    // thread, so the caller is not blocked while the device answers.
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, id, DeviceCommand.CommandType.GET_DEVICE_INFO, device, null, false);
                    thread.setListener(DeviceManager.this);
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else if (device != null) {
            new Thread(new Runnable() {
                public void run() {
                    // singleRequest is set again on the worker thread just before the command is
                    // built, repeating the value set on the caller's thread.
                    singleRequest = true;
                    AccessLogger.getInstance().logDevice(
                            "Getting device info "
                                    + device.getUserName(),
                            "INFO: ");
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, id, DeviceCommand.CommandType.GET_DEVICE_INFO, device, null, false);
                    thread.setListener(DeviceManager.this);
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // This branch runs on the caller's thread, so the listener receives 101/1001 with null
            // data before getDeviceInfo returns.
            AccessLogger.getInstance()
                    .logDevice("Null argument or no info to retrieve.",
                            "ERROR: ");
            deviceEventListener.deviceEvent(new DeviceEvent(
                    101, 1001,
                    null));
        }

    }

    /**
     * Get connection and registration status.
     * 
     * @param devices The data fields we want to get
     */
    public void getConnectionAndRegistrationStatus(final Vector<BugReport> devices) {
        // Same reset as the other batch methods. onCommandResult counts only code 0 results for
        // this command type, so the aggregate 103/1000 event requires every device to report code
        // 0.
        this.expectedCount = 0;
        this.completedCount = 0;
        this.devices = new Vector<BugReport>();
        new Thread() {
            public void run() {
                // An empty or null vector sends 103/1001 with the freshly emptied devices list.
                if (devices == null || devices.isEmpty()) {
                    AccessLogger.getInstance().logDevice("Null argument or no status to retrieve.",
                            "ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(103,
                            1001, DeviceManager.this.devices));
                    return;
                } 
                // Batch mode: results go into devices and, for code 0, completedCount rises toward
                // this expectedCount.
                singleRequest = false;
                expectedCount = devices.size();
                UsbConnector usbConnector = new UsbConnector(context);
                BugReport usb = null;
                UsbAccessoryDevice acc = null;
                // Unlike the device-info batch, entries are not null-checked and NONE is not
                // replaced by discovery; a null entry throws a NullPointerException at the
                // connection-type check and ends this worker thread.
                for (int i = 0; i < devices.size(); i++) {
                    BugReport device = devices.elementAt(i);
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, i, DeviceCommand.CommandType.GET_CONN_AND_REG_STAT, device, null, false);
                    thread.setListener(DeviceManager.this);
                    
                    if (device.getConnectionType() == ConnectionType.USB) {
                        // The USB accessory is matched by user name; a miss is sent to
                        // onCommandResult as -3, which for this command produces an individual
                        // 103/1001 event.
                        acc = usbConnector.findAccessoryBySerial(device.getUserName());
                        thread.setUsbDevice(acc);
                        if (acc == null) {
                            thread.getListener().onCommandResult(new DeviceCommand(
                                    CommandType.GET_CONN_AND_REG_STAT, -3,
                                    device));
                        } else if (usbConnector.getAccessoryManager().hasPermission(acc)) {
                            AccessLogger.getInstance().logDevice("USB permission OK",
                                    "INFO: ");
                            // With permission the status command runs now and is joined before the
                            // next entry.
                            thread.start();
                            try {
                                thread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The device is remembered for the single permission request made
                            // after the loop.
                            usb = device;
                        }
                    } else if (device.getConnectionType() == ConnectionType.BT || device.getConnectionType() == ConnectionType.WIFI) {
                        // Bluetooth and WiFi entries run directly without any permission step.
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                    } else {
                        // Types other than USB, BT and WIFI are sent to onCommandResult as -3 on
                        // this thread.
                        thread.getListener().onCommandResult(new DeviceCommand(
                                CommandType.GET_CONN_AND_REG_STAT, -3,
                                device));
                    }
                }
                // The request id is the input size and the event id is 103; acc is the accessory
                // from the last USB entry that reached the lookup.
                if (usb != null) {
                    usbConnector.setRequestId(devices.size());
                    usbConnector.setDevice(usb);
                    usbConnector.requestPermission(context, acc,
                            103);
                }
            }
        }.start();
    }
    
    /**
     * Get connection and registration status.
     * 
     * @param device The data fields we want to get
     */
    public void getConnectionAndRegistrationStatus(final BugReport device, final int id) {
        // singleRequest is set inside the new thread, so a batch result handled before this thread
        // runs is still treated as part of the batch.
        new Thread(new Runnable() {
            public void run() {
                singleRequest = true;
                if (device != null) {
                    // The caller's id becomes the command id, and the result is forwarded by
                    // onCommandResult as a 103 event with the returned device as data.
                    AccessLogger.getInstance().logDevice("Getting registration and "
                            + "connection status " + device.getUserName(), "INFO: ");
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, id, DeviceCommand.CommandType.GET_CONN_AND_REG_STAT, device, null, false);
                    thread.setListener(DeviceManager.this);
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null device sends 103/1001 with null data from this background thread.
                    AccessLogger.getInstance()
                            .logDevice("Null argument or no status to retrieve.",
                                    "ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(
                            103, 1001,
                            null));
                }
            }
        }).start();
    }
    
    /**
     * Set registration status.
     * 
     * @param devices The devices to set.
     */
    public void setRegistrationStatus(final Vector<BugReport> devices) {
        // Resets the batch state; onCommandResult counts only code 0 results of
        // SET_REGISTRATION_STATUS toward expectedCount.
        this.expectedCount = 0;
        this.completedCount = 0;
        this.devices = new Vector<BugReport>();
        new Thread() {
            public void run() {
                // An empty or null vector is logged and answered with 105/1001 and the freshly
                // emptied devices list.
                if (devices == null || devices.isEmpty()) {
                    AccessLogger.getInstance().logDevice("Set registration status: SKIP",
                            "ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(105,
                            1001, DeviceManager.this.devices));
                    return;
                } 
                singleRequest = false;
                // Every entry counts toward expectedCount, including those reported as -3 below.
                expectedCount = devices.size();
                UsbConnector usbConnector = new UsbConnector(context);
                BugReport usb = null;
                UsbAccessoryDevice acc = null;
                for (int i = 0; i < devices.size(); i++) {
                    // Entries are not null-checked; a null entry throws at the connection-type
                    // check.
                    BugReport device = devices.elementAt(i);
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, i, CommandType.SET_REGISTRATION_STATUS, device, null, false);
                    thread.setListener(DeviceManager.this);
                    
                    if (device.getConnectionType() == ConnectionType.USB) {
                        // Matched by user name; with no accessory the entry is reported as -3,
                        // which onCommandResult turns into an individual 105/1001 event.
                        acc = usbConnector.findAccessoryBySerial(device.getUserName());
                        thread.setUsbDevice(acc);
                        if (acc == null) {
                            thread.getListener().onCommandResult(new DeviceCommand(
                                    CommandType.SET_REGISTRATION_STATUS, -3,
                                    device));
                        } else if (usbConnector.getAccessoryManager().hasPermission(acc)) {
                            // With permission the command runs and is joined; this path writes no
                            // permission log line.
                            thread.start();
                            try {
                                thread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The device waits for the single permission request after the loop.
                            usb = device;
                        }
                    } else if (device.getConnectionType() == ConnectionType.BT) {
                        // Only Bluetooth runs directly here; WiFi entries fall into the -3 branch
                        // below.
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                    } else {
                        // The -3 result goes to onCommandResult on this thread with the entry as
                        // payload.
                        thread.getListener().onCommandResult(new DeviceCommand(
                                CommandType.SET_REGISTRATION_STATUS, -3,
                                device));
                    }
                }
                // The connector gets request id devices.size() and event id 105.
                if (usb != null) {
                    usbConnector.setRequestId(devices.size());
                    usbConnector.setDevice(usb);
                    usbConnector.requestPermission(context, acc,
                            105);
                }
            }
        }.start();
    }
    
    /**
     * Set the registration status of a device to registered, offline.
     * 
     * @param device The device to set
     */
    public void setRegistrationStatus(final BugReport device, final int requestCode) {
        // The device is checked inside the new thread; singleRequest is set only when a device is
        // present.
        new Thread(new Runnable() {
            public void run() {
                if (device != null) {
                    singleRequest = true;
                    AccessLogger.getInstance().logDevice("Setting to registered offline "
                            + device.getUserName(), "INFO: ");
                    // requestCode becomes the command id of the worker.
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, requestCode, CommandType.SET_REGISTRATION_STATUS, device, null, false);
                    thread.setListener(DeviceManager.this);
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A null device sends 105/1001 with the manager's current devices list, which
                    // holds whatever the last batch collected.
                    AccessLogger.getInstance().logDevice("Null argument or no device to set.",
                            "ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(105,
                            1001, devices));
                }
            }
        }).start();
    }
    
    /**
     * Get consumables of one or more connected devices.
     * 
     * @param devices The data fields we want to get
     */
    public void getConsumables(final Vector<BugReport> devices) {
        // Resets the batch state, but onCommandResult does not count GET_CONSUMABLES results: each
        // device's result is forwarded as its own 115 event.
        this.expectedCount = 0;
        this.completedCount = 0;
        this.devices = new Vector<BugReport>();
        new Thread() {
            public void run() {
                // A null or empty vector is answered with 115/1001 and the freshly emptied devices
                // list.
                if (devices == null || devices.isEmpty()) {
                    AccessLogger.getInstance().logDevice("Null argument or no consumables to retrieve.",
                            "ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(115,
                            1001, DeviceManager.this.devices));
                    return;
                }
                // expectedCount is set as in the other batches even though the consumables results
                // are never compared against it.
                singleRequest = false;
                expectedCount = devices.size();
                UsbConnector usbConnector = new UsbConnector(context);
                BugReport usb = null;
                UsbAccessoryDevice acc = null;
                for (int i = 0; i < devices.size(); i++) {
                    BugReport device = devices.elementAt(i);
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, i, DeviceCommand.CommandType.GET_CONSUMABLES, device, null, false);
                    thread.setListener(DeviceManager.this);
                    
                    BugReport mfpDevice = device;
                    
                    // An entry with connection type NONE is replaced for the branch choice by the
                    // current USB discovery result, which may be null.
                    if (mfpDevice != null
                            && mfpDevice.getConnectionType() == ConnectionType.NONE) {
                        UsbConnector connector = new UsbConnector(context);
                        mfpDevice = connector.discoverDevice();
                    }
                    if (mfpDevice != null
                            && mfpDevice.getConnectionType() == BugReport.ConnectionType.USB) {
                        // No accessory for the user name sends -3 to onCommandResult, which
                        // becomes 115/1001 with null data.
                        acc = usbConnector.findAccessoryBySerial(mfpDevice.getUserName());
                        thread.setUsbDevice(acc);
                        if (acc == null) {
                            thread.getListener().onCommandResult(new DeviceCommand(
                                    CommandType.GET_CONSUMABLES, -3,
                                    mfpDevice));
                        } else if (usbConnector.getAccessoryManager().hasPermission(acc)) {
                            AccessLogger.getInstance().logDevice("USB permission OK",
                                    "INFO: ");
                            // With permission the command runs and is joined before the next
                            // entry.
                            thread.start();
                            try {
                                thread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The device is remembered for the single permission request after the
                            // loop.
                            usb = mfpDevice;
                        }
                    } else if (mfpDevice != null
                            && mfpDevice.getConnectionType() == ConnectionType.BT) {
                        // Only Bluetooth runs directly; WiFi entries end as -3.
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        
                    } else {
                        // Null entries, failed discovery and other types are reported as -3 with
                        // the object at hand.
                        thread.getListener().onCommandResult(new DeviceCommand(
                                CommandType.GET_CONSUMABLES, -3,
                                mfpDevice));
                    }                    
                }
                // The connector gets request id devices.size() and event id 115.
                if (usb != null) {
                    usbConnector.setRequestId(devices.size());
                    usbConnector.setDevice(usb);
                    usbConnector.requestPermission(context, acc,
                            115);
                }
            }
        }.start();
    }
    
    /**
     * Get consumables of a single connected device.
     * 
     * @param device Device object instance
     */
    public void getConsumables(final BugReport device, final int id) {
    	// The caller's id becomes the command id; singleRequest is set only when a device is
    	// given.
    	new Thread(new Runnable() {
            public void run() {
            	if (device != null) {
            		singleRequest = true;
                    AccessLogger.getInstance().logDevice("Getting device info "
                            + device.getUserName(), "INFO: ");
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, id, DeviceCommand.CommandType.GET_CONSUMABLES, device, null, false);
                    thread.setListener(DeviceManager.this);
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            	} else {
            		// A null device sends 115/1001 with null data.
            		AccessLogger.getInstance().logDevice("Null argument or no info to retrieve.",
                    		"ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(115,
                            1001, null));
            	}
            }
        }).start();
    }
    
    /**
     * Get counters of one or more connected devices.
     * 
     * @param devices The data fields we want to get
     */
    public void getCounters(final Vector<BugReport> devices) {
        // Resets the batch state; GET_COUNTERS results are forwarded one by one as 116 events and
        // are not counted.
        this.expectedCount = 0;
        this.completedCount = 0;
        this.devices = new Vector<BugReport>();
        new Thread() {
            public void run() {
                // A null or empty vector is answered with 116/1001 and the freshly emptied devices
                // list.
                if (devices == null || devices.isEmpty()) {
                    AccessLogger.getInstance().logDevice("Null argument or no consumables to retrieve.",
                            "ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(
                            116,
                            1001, DeviceManager.this.devices));
                    return;
                }
                singleRequest = false;
                // expectedCount is recorded, but onCommandResult does not compare GET_COUNTERS
                // results against it.
                expectedCount = devices.size();
                UsbConnector usbConnector = new UsbConnector(context);
                BugReport usb = null;
                UsbAccessoryDevice acc = null;
                for (int i = 0; i < devices.size(); i++) {
                    BugReport device = devices.elementAt(i);
                    DeviceCommandThread thread = new DeviceCommandThread(context,
                            i, DeviceCommand.CommandType.GET_COUNTERS, device, null, false);
                    thread.setListener(DeviceManager.this);

                    BugReport mfpDevice = device;

                    // NONE is replaced for the branch choice by a fresh USB discovery, which may
                    // be null.
                    if (mfpDevice != null && mfpDevice.getConnectionType() == ConnectionType.NONE) {
                        UsbConnector connector = new UsbConnector(context);
                        mfpDevice = connector.discoverDevice();
                    }
                    if (mfpDevice != null && mfpDevice.getConnectionType() == ConnectionType.USB) {
                        // No accessory for the user name gives a -3 result, which becomes
                        // 116/1001.
                        acc = usbConnector.findAccessoryBySerial(mfpDevice.getUserName());
                        thread.setUsbDevice(acc);
                        if (acc == null) {
                            thread.getListener().onCommandResult(new DeviceCommand(
                                    CommandType.GET_COUNTERS, -3, mfpDevice));
                        } else if (usbConnector.getAccessoryManager().hasPermission(acc)) {
                            AccessLogger.getInstance()
                                    .logDevice("USB permission OK", "INFO: ");
                            // With permission the counters command runs and is joined.
                            thread.start();
                            try {
                                thread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The device is remembered for the permission request after the loop.
                            usb = mfpDevice;
                        }
                    } else if (mfpDevice != null
                            && mfpDevice.getConnectionType() == ConnectionType.BT) {
                        // Only Bluetooth runs directly; WiFi entries end as -3.
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Null entries, failed discovery and other types are reported as -3.
                        thread.getListener().onCommandResult(new DeviceCommand(
                                CommandType.GET_COUNTERS, -3, mfpDevice));
                    }
                }
                // The connector gets request id devices.size() and event id 116.
                if (usb != null) {
                    usbConnector.setRequestId(devices.size());
                    usbConnector.setDevice(usb);
                    usbConnector.requestPermission(context, acc, 116);
                }
            }
        }.start();
    }
    
    /**
     * Get counters of a single connected device.
     * 
     * @param device The device object
     * @param requestCode The generated request code
     */
    public void getCounters(final BugReport device, final int requestCode) {
    	// requestCode becomes the command id; singleRequest is set only when a device is given.
    	new Thread(new Runnable() {
            public void run() {
            	if (device != null) {
            		singleRequest = true;
            		AccessLogger.getInstance().logDevice("Getting device info "
                            + device.getUserName(), "INFO: ");
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, requestCode, DeviceCommand.CommandType.GET_COUNTERS,
                            device, null, false);
                    thread.setListener(DeviceManager.this);
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
            	} else {
            		// A null device sends 116/1001 with null data.
            		AccessLogger.getInstance().logDevice("Null argument or no info to retrieve.",
                    		"ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(116,
                            1001, null));
            	}
            }
        }).start();
    }
    
    /**
     * Get agentinfo of one or more connected devices.
     * 
     * @param devices The data fields we want to get
     */
    public void getAgentInfo(final Vector<BugReport> devices) {
        // Resets the batch state; GET_AGENT_INFO results are forwarded one by one as 117 events.
        this.expectedCount = 0;
        this.completedCount = 0;
        this.devices = new Vector<BugReport>();
        new Thread() {
            public void run() {
                // A null or empty vector is answered with 117/1001 and the freshly emptied devices
                // list.
                if (devices == null || devices.isEmpty()) {
                    AccessLogger.getInstance().logDevice("Null argument or no agentinfo to retrieve.",
                            "ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(
                            117,
                            1001, DeviceManager.this.devices));
                    return;
                }
                singleRequest = false;
                // expectedCount is recorded, but onCommandResult forwards each agent-info result
                // without counting it.
                expectedCount = devices.size();
                UsbConnector usbConnector = new UsbConnector(context);
                BugReport usb = null;
                UsbAccessoryDevice acc = null;
                for (int i = 0; i < devices.size(); i++) {
                    BugReport device = devices.elementAt(i);
                    DeviceCommandThread thread = new DeviceCommandThread(context,
                            i, DeviceCommand.CommandType.GET_AGENT_INFO, device, null, false);
                    thread.setListener(DeviceManager.this);

                    BugReport mfpDevice = device;

                    // NONE is replaced for the branch choice by a fresh USB discovery, which may
                    // be null.
                    if (mfpDevice != null && mfpDevice.getConnectionType() == ConnectionType.NONE) {
                        UsbConnector connector = new UsbConnector(context);
                        mfpDevice = connector.discoverDevice();
                    }
                    if (mfpDevice != null && mfpDevice.getConnectionType() == ConnectionType.USB) {
                        // No accessory for the user name gives a -3 result; onCommandResult maps
                        // any nonzero agent-info code to 117/1001.
                        acc = usbConnector.findAccessoryBySerial(mfpDevice.getUserName());
                        thread.setUsbDevice(acc);
                        if (acc == null) {
                            thread.getListener().onCommandResult(new DeviceCommand(
                                    CommandType.GET_AGENT_INFO, -3, mfpDevice));
                        } else if (usbConnector.getAccessoryManager().hasPermission(acc)) {
                            AccessLogger.getInstance()
                                    .logDevice("USB permission OK", "INFO: ");
                            // With permission the command runs and is joined.
                            thread.start();
                            try {
                                thread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The device is remembered for the permission request after the loop.
                            usb = mfpDevice;
                        }
                    } else if (mfpDevice != null
                            && (mfpDevice.getConnectionType() == ConnectionType.BT
                            || mfpDevice.getConnectionType() == ConnectionType.WIFI)) {
                        // Both Bluetooth and WiFi run directly for agent info.
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Null entries, failed discovery and other types are reported as -3.
                        thread.getListener().onCommandResult(new DeviceCommand(
                                CommandType.GET_AGENT_INFO, -3, mfpDevice));
                    }
                }
                // The connector gets request id devices.size() and event id 117.
                if (usb != null) {
                    usbConnector.setRequestId(devices.size());
                    usbConnector.setDevice(usb);
                    usbConnector.requestPermission(context, acc, 117);
                }
            }
        }.start();
    }

    /**
     * Disable remote services of the connected device.
     *
     * @param device
     *            The device to disable
     */
    public void setRemoteServicesStatus(final BugReport device, final boolean isEnable) {
        // The device is not null-checked; a null device throws a NullPointerException at the log
        // call on this background thread.
        new Thread(new Runnable() {
            public void run() {
                if (isEnable) {
                    AccessLogger.getInstance().logDevice("Disabling remote services for "
                            + device.getUserName(), "INFO: ");
                } else {
                    AccessLogger.getInstance().logDevice("Enabling remote services for "
                            + device.getUserName() + ".", "INFO: ");
                }
                // The command id is always 1, and isEnable is passed as the worker's last
                // constructor argument.
                DeviceCommandThread thread = new DeviceCommandThread(context, 1,
                        CommandType.SET_REMOTE_SERVICES_STATUS, device, null, isEnable);
                thread.setListener(DeviceManager.this);
                if (device.getConnectionType() == ConnectionType.USB) {
                    final UsbConnector connector = new UsbConnector(context);
                    UsbAccessoryDevice acc = connector.findAccessoryBySerial(device.getUserName());
                    // No accessory gives 106/1001 with the flag boxed as data; the
                    // unsupported-type branch at the end sends the device as data instead.
                    if (acc == null) {
                        deviceEventListener
                                .deviceEvent(new DeviceEvent(106,
                                        1001, Boolean.valueOf(isEnable)));
                    } else if (connector.getAccessoryManager().hasPermission(acc)) {
                        // The accessory is attached before start, and the join keeps this thread
                        // alive until the command finishes.
                        thread.setUsbDevice(acc);
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without permission the connector receives request id 1, the device and
                        // the flag, then the permission request with event id 106.
                        connector.setRequestId(1);
                        connector.setDevice(device);
                        connector.setDisableRemoteServices(isEnable);
                        connector.requestPermission(context, acc,
                                106);
                    }
                } else if (device.getConnectionType() == ConnectionType.BT
                        || device.getConnectionType() == ConnectionType.WIFI) {
                    // Bluetooth and WiFi run the command directly.
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other connection type sends 106/1001 with the device itself as data.
                    deviceEventListener
                            .deviceEvent(new DeviceEvent(106,
                                    1001, device));
                }
            }
        }).start();
    }

    /**
     * Register the device if the device is not yet registered.
     * 
     * @param device The device to register
     * @param alias The alias
     * @param cipher The cipher settings
     */
    public void registerDevice(final BugReport device, final String alias,
            final SeparatedPair cipher, final SessionInfo params, final String description) {
        // All outcomes arrive as 104 events, either from this thread or through onCommandResult.
        new Thread(new Runnable() {
            public void run() {
                if (device != null) {
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, 1, CommandType.REGISTER_DEVICE, device, null, false);
                    thread.setListener(DeviceManager.this);
                    // USB is checked first, and the registration values go either to the worker or
                    // to the connector, depending on permission.
                    if (device.getConnectionType() == ConnectionType.USB) {
                        UsbConnector connector = new UsbConnector(context);
                        UsbAccessoryDevice acc = connector.findAccessoryBySerial(device.getUserName());
                        // No matching accessory sends 104/1001 with null data.
                        if (acc == null) {
                            deviceEventListener
                                    .deviceEvent(new DeviceEvent(104,
                                            1001, null));
                        } else if (connector.getAccessoryManager().hasPermission(acc)) {
                            // The alias, cipher pair, session parameters, description and the
                            // device's access level are all set on the worker before it starts.
                            thread.setUsbDevice(acc);
                            thread.setEncryptionKey(alias);
                            thread.setCipherSettings(cipher);
                            thread.setKeyParams(params);
                            thread.setDeviceAddress(description);
                            thread.setDeviceChannel(device.getAccessLevel());
                            thread.start();
                            try {
                                thread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Without permission the same alias, cipher, session and description
                            // go to the connector through its setUrl, setUser, setProxy and
                            // setDescription setters, with request id 1 and event id 104.
                            connector.setRequestId(1);
                            connector.setDevice(device);
                            connector.setUrl(alias);
                            connector.setUser(cipher);
                            connector.setProxy(params);
                            connector.setDescription(description);
                            connector.requestPermission(context, acc,
                                    104);
                        }
                    } else if (device.getConnectionType() == ConnectionType.BT
                            || device.getConnectionType() == ConnectionType.WIFI) {
                        // Bluetooth and WiFi get the same five values as the USB path with
                        // permission.
                        thread.setEncryptionKey(alias);
                        thread.setCipherSettings(cipher);
                        thread.setKeyParams(params);
                        thread.setDeviceAddress(description);
                        thread.setDeviceChannel(device.getAccessLevel());
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Other connection types send 104/1001 without contacting the device.
                        deviceEventListener
                                .deviceEvent(new DeviceEvent(104,
                                        1001, null));
                    }
                } else {
                    // A null device is logged and answered with 104/1001.
                    AccessLogger.getInstance().logDevice("Register device: Null argument.",
                            "ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(104,
                            1001, null));
                }
            }
        }).start();
    }

    /**
     * Retrieve the reports of a connected device.
     * 
     * @param snapshots
     *            Vector of Snapshot objects to be requested
     */
    public void getSnapshots(final Vector<FileRecord> snapshots) {
        // Resets the counters and both snapshot vectors on the caller's thread, so onCommandResult
        // starts this request with an empty result list and a completed count of zero.
        expectedCount = 0;
        completedCount = 0;
        snapshotResults = new Vector<FileRecord>();
        this.snapshots = new Vector<FileRecord>();
        new Thread() {
            public void run() {
                // The prepared event defaults to 102/1001 and holds the snapshotResults object
                // itself, so records added to that vector before sending appear in the event's
                // data.
                DeviceEvent event = new DeviceEvent();
                event.setCode(102);
                event.setValue(1001);
                event.setData(snapshotResults);
                
                // With no records the value becomes 1000 and the data is the empty snapshots
                // field, not the caller's vector.
                if (snapshots == null || snapshots.isEmpty()) {
                    AccessLogger.getInstance().logDevice("No reports to retrieve.",
                            "DEBUG: ");
                    event.setValue(1000);
                    event.setData(DeviceManager.this.snapshots);
                    
                    DeviceManager.getDeviceEventListener().deviceEvent(event);
                } else {
                    // The device is looked up by the first record's file name, which
                    // requestSnapshots fills with the serial number; the other records' names are
                    // not checked.
                    BugReport bugReport = MfpDeviceHandler.getInstance(context)
                            .getDeviceBySerial(snapshots.firstElement().getFileName());
                    if (bugReport != null) {
                        AccessLogger.getInstance().logDevice("Getting reports from "
                                + bugReport.getUserName(), "INFO: ");
    
                        DeviceCommandThread thread = new DeviceCommandThread(
                                context, 1, CommandType.GET_SNAPSHOT, bugReport, null, false);
                        thread.setListener(DeviceManager.this);

                        // expectedCount is set only once the device is found, and SavingMonitor
                        // gets the same total, so the monitor and the completion check in
                        // onCommandResult use one number.
                        expectedCount = snapshots.size();
                        SavingMonitor.getInstance().setTotalCount(expectedCount);
                        if (bugReport.getConnectionType() == ConnectionType.USB) {
                            final UsbConnector connector = new UsbConnector(context);
                            final UsbAccessoryDevice acc = connector.findAccessoryBySerial(bugReport
                                    .getUserName());
                            if (acc == null) {
                                // With no accessory every requested record is copied into
                                // snapshotResults, and the prepared 102/1001 event reports all of
                                // them.
                                snapshotResults.clear();
                                snapshotResults.addAll(snapshots);
                                DeviceManager.getDeviceEventListener().deviceEvent(event);
                            } else if (connector.getAccessoryManager().hasPermission(acc)) {
                                // With permission the worker gets the accessory and the full
                                // record list and is joined.
                                thread.setUsbDevice(acc);
                                thread.setSnapshots(snapshots);
                                thread.start();
                                try {
                                    thread.join();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Without permission the connector receives request id 1, the
                                // device and the record list, with event id 102.
                                connector.setRequestId(1);
                                connector.setDevice(bugReport);
                                connector.setReports(snapshots);
                                connector.requestPermission(context, acc,
                                        102);
                            }
                        } else if (bugReport.getConnectionType() == ConnectionType.BT
                                || bugReport.getConnectionType() == ConnectionType.WIFI) {
                            // Get snapshot in a new thread.
                            thread.setSnapshots(snapshots);
                            // Bluetooth and WiFi devices fetch all records through one worker,
                            // which is joined.
                            thread.start();
                            try {
                                thread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Other connection types report every requested record in a 102/1001
                            // event, as with a missing accessory.
                            snapshotResults.clear();
                            snapshotResults.addAll(snapshots);
                            DeviceManager.getDeviceEventListener().deviceEvent(event);
                        }
                    } else {
                        // An unknown serial number is logged and the prepared 102/1001 event is
                        // sent with the still empty snapshotResults.
                        AccessLogger.getInstance().logDevice(
                                snapshots.firstElement().getFileName() + " does not exist.",
                                "ERROR: ");
                        DeviceManager.getDeviceEventListener().deviceEvent(event);
                    }
                }
            }
        }.start();
    }

    /**
     * Start firmware upgrade.
     * 
     * @param device The connected device
     */
    public void startFirmwareUpgrade(final BugReport device) {
        // WiFi is checked first and runs without any accessory; every other path needs USB.
        new Thread(new Runnable() {
            public void run() {
                // The WiFi worker uses command id 1 and a null accessory, and the method returns
                // right after the join.
                if (device != null && device.getConnectionType() == BugReport.ConnectionType.WIFI) {
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, 1, CommandType.START_FW_UPGRADE, device, null, false);
                    thread.setListener(DeviceManager.this);
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // Null devices and all non-WiFi, non-USB types, Bluetooth included, end here with
                // 107/1001.
                if (device == null || device.getConnectionType() != BugReport.ConnectionType.USB) {
                    AccessLogger.getInstance().logDevice("Start FW upgrade: USB is required.",
                            "ERROR: ");
                    deviceEventListener
                            .deviceEvent(new DeviceEvent(107,
                                    1001, null));
                    return;
                }

                final UsbConnector connector = new UsbConnector(context);
                // The accessory is found by user name; a miss sends 107/1001 with null data.
                UsbAccessoryDevice acc = connector.findAccessoryBySerial(device.getUserName());
                if (acc == null) {
                    deviceEventListener.deviceEvent(new DeviceEvent(
                            107, 1001, null));
                } else if (connector.getAccessoryManager().hasPermission(acc)) {
                    // With permission the accessory is given through the constructor rather than
                    // setUsbDevice.
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, 1, CommandType.START_FW_UPGRADE, device, acc, false);
                    thread.setListener(DeviceManager.this);
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without permission the connector gets request id 1, the device and event id
                    // 107.
                    connector.setRequestId(1);
                    connector.setDevice(device);
                    connector.requestPermission(context, acc,
                            107);
                }
            }
        }).start();
    }

    /**
     * Send a firmware file.
     * 
     * @param device The connected device
     * @param file Firmware file
     */
    public void sendFirmwareFile(final BugReport device, final String file) {
        new Thread(new Runnable() {
            public void run() {
                BugReport target = device;
                // The NSD store is fetched before the transfer; its record gives the WiFi link.
                NsdStore.getInstance(context);

                // NONE is replaced by the current USB discovery result, which may be null and then
                // ends in the last branch.
                if (target != null && target.getConnectionType() == ConnectionType.NONE) {
                    UsbConnector connector = new UsbConnector(context);
                    if (connector != null) {
                        target = connector.discoverDevice();
                    }
                }
                UsbAccessoryDevice acc = target == null ? null
                        : new UsbConnector(context).findAccessoryBySerial(target.getUserName());
                
                // The USB branch builds its own connector and looks the accessory up again by the
                // target's user name.
                if (target != null && target.getConnectionType() == ConnectionType.USB) {
                    AccessLogger.getInstance().logDevice("Send FW file: USB conn.",
                            "DEBUG: ");
                    final UsbConnector connector = new UsbConnector(context);
                    acc = connector.findAccessoryBySerial(target.getUserName());
                    // No accessory sends 108/1001 with null data.
                    if (acc == null) {
                        deviceEventListener.deviceEvent(new DeviceEvent(
                                108, 1001, null));
                    } else if (connector.getAccessoryManager().hasPermission(acc)) {
                        // With permission the worker gets the accessory through its constructor
                        // and the firmware path before it starts.
                        DeviceCommandThread thread = new DeviceCommandThread(
                                context, 1, CommandType.SEND_FW_FILE, target, acc, false);
                        thread.setListener(DeviceManager.this);
                        thread.setFwFilePath(file);
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without permission the connector gets request id 1, the target and the
                        // firmware path, with event id 108.
                        connector.setRequestId(1);
                        connector.setDevice(target);
                        connector.setFirmwarePath(file);
                        connector.requestPermission(context, acc,
                                108);
                    }
                } else if (target != null && target.getConnectionType() == ConnectionType.WIFI) {
                    AccessLogger.getInstance().logDevice("Send FW file: WiFi conn.",
                            "DEBUG: ");
                    // The WiFi worker has no accessory and gets the firmware path before start.
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, 1, CommandType.SEND_FW_FILE, target, null, false);
                    thread.setListener(DeviceManager.this);
                    thread.setFwFilePath(file);
                    
                    thread.start();
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Null targets and other connection types, Bluetooth included, end with
                    // 108/1001.
                    AccessLogger.getInstance().logDevice("Send FW file: USB or WiFi is required.",
                            "ERROR: ");
                    deviceEventListener
                            .deviceEvent(new DeviceEvent(108, 1001,
                                    null));
                }
            }
        }).start();
    }
    
    /**
     * Get the Maintenance mode template of the connected device.
     * 
     * @param mfpDevice The connected device
     */
    public Object getMaintenanceModeTemplate(final BugReport mfpDevice) {
        // Runs on the caller's thread and returns the value from invokeDeviceCommand instead of
        // sending an event.
        return invokeDevice(mfpDevice, CommandType.GET_MAINTENANCE_MODE_TEMPLATE,
                109);
    }

    /**
     * Get the FW status.
     * 
     * @param target The connected device
     */
    public void getFirmwareUpgradeStatus(final BugReport target, final int requestCode) {
        // requestCode is passed on as the worker's request flags, and 110 is the event id used for
        // a null device or a permission request.
        runCommandWithValue(target, CommandType.GET_FIRMWARE_UPGRADE_STATUS,
                110, requestCode);
    }
    
    /**
     * Get the progress status of a maintenance mode action.
     * 
     * @param mfpDevice The connected device
     * @param payload The payload to be sent
     */
    public void getMaintenanceModeActionStatus(final BugReport mfpDevice, final XmlElement payload) {
        // Sends the payload with request flags 0; the status arrives later as a 111 event from
        // onCommandResult.
        runDeviceCommand(mfpDevice, CommandType.GET_MAINTENANCE_MODE_ACTION_STATUS,
                111, payload);
    }
    
    /**
     * Get maintenance mode settings.
     * 
     * @param mfpDevice The connected device
     * @param payload The payload to be sent
     */
    public Object getMaintenanceModeSettings(BugReport mfpDevice, XmlElement payload) {
        // Runs on the caller's thread with request flags 0 and returns the object produced for
        // event id 112.
        return invokeDeviceCommand(mfpDevice, 
                CommandType.GET_MAINTENANCE_MODE_SETTINGS, 112,
                payload, 0);
    }

    /**
     * Invokes a connected device.
     *
     * @param target The connected device
     * @param cmdType The command to execute
     * @param eventId The event ID
     * @return the object
     */
    private Object invokeDevice(BugReport target, CommandType cmdType, int eventId) {
        // Same as invokeDeviceCommand with no payload and request flags 0.
        return invokeDeviceCommand(target, cmdType, eventId, null, 0);
    }

    /**
     * Device command execution.
     *
     * @param mfpDevice The connected device
     * @param cmdType The command to execute
     * @param eventId The event ID
     * @param payload The payload to be sent
     */
    private void runDeviceCommand(final BugReport mfpDevice, final CommandType cmdType,
            final int eventId, final XmlElement payload) {
        // Fixes the request flags at 0 and starts executeCommand's background thread.
        executeCommand(mfpDevice, cmdType, eventId, payload, 0);
    }

    /**
     * Run device command with value.
     *
     * @param mfpDevice The connected device
     * @param cmdType The command to execute
     * @param eventId The event ID
     * @param value The value
     */
    private void runCommandWithValue(final BugReport mfpDevice, final CommandType cmdType,
            final int eventId, final int value) {
        // Passes no payload; value becomes the worker's request flags.
        executeCommand(mfpDevice, cmdType, eventId, null, value);
    }
    
    /**
     * Set maintenance mode settings.
     *
     * @param mfpDevice The connected device
     * @param payload The payload to be sent
     */
    public void setMaintenanceModeSettings(final BugReport mfpDevice, final XmlElement payload) {
        // Uses executeWithPayload, so the XML payload reaches the worker on the USB, Bluetooth and
        // WiFi paths, and 113 is the event id for its failure events.
        executeWithPayload(mfpDevice, CommandType.SET_MAINTENANCE_MODE_SETTINGS,
                113, payload);
    }
    
    /**
     * Execute a Maintenance mode action.
     *
     * @param mfpDevice The connected device
     * @param payload The payload to be sent
     */
    public void runMaintenanceModeAction(final BugReport mfpDevice, final XmlElement payload) {
        // Same path as the settings write, with event id 114.
        executeWithPayload(mfpDevice, CommandType.RUN_MAINTENANCE_MODE_ACTION,
                114, payload);
    }

    /**
     * Execute a command, based on the connection type.
     * 
     * @param target The BugReport object of the connected device
     * @param cmdType The type of command to be executed
     * @param resultCode The request flags
     * @param eventId The event ID
     * @param payload The payload to be sent
     */
    public void executeCommand(final BugReport target, final CommandType cmdType,
            final int eventId, final XmlElement payload, final int resultCode) {
        // The work runs on a new thread, and this method returns before any result is known.
        new Thread(new Runnable() {
            public void run() {
                if (target != null) {
                    AccessLogger.getInstance().logDevice(cmdType.toString() + target.getUserName(),
                            "INFO: ");
                    final UsbConnector connector = new UsbConnector(context);
                    // This worker is used for WiFi, Bluetooth and the not-connected report; its
                    // NSD flag is true only when the target's type is WIFI.
                    DeviceCommandThread thread = createCommandTask(0,
                            cmdType, target, null, resultCode, payload, 
                            target.getConnectionType() == ConnectionType.WIFI);
                    
                    // A null connection type is only skipped in the log line; below it matches
                    // none of the branches and ends as -3.
                    if (target.getConnectionType() != null) {
                        AccessLogger.getInstance().logDevice("mfpDevice.getDeviceConn: "
                                + target.getConnectionType().toString(), "DEBUG: ");
                    }

                    BugReport mfpDevice = target;
                    
                    // This first lookup happens before NONE discovery; the USB branch repeats it
                    // with the discovered device's user name.
                    UsbAccessoryDevice acc = connector.findAccessoryBySerial(target.getUserName());
                    
                    AccessLogger.getInstance().logDevice("acc: " + (acc == null ? false : true),
                            "DEBUG: ");
                    
                    // NONE is replaced by a fresh USB discovery, which may be null and then falls
                    // to the not-connected branch.
                    if (mfpDevice != null && mfpDevice.getConnectionType() == ConnectionType.NONE) {
                        UsbConnector connectMfpDevice = new UsbConnector(context);
                        mfpDevice = connectMfpDevice.discoverDevice();
                    }
                    if (mfpDevice != null && mfpDevice.getConnectionType() == ConnectionType.USB) {
                        acc = connector.findAccessoryBySerial(mfpDevice.getUserName());
                        // The USB worker carries the accessory and has its NSD flag false; it is
                        // built with the original target, not the discovered device.
                        DeviceCommandThread secondThread = createCommandTask(0,
                                cmdType, target, acc, resultCode, payload, false);
                        if (acc == null) {
                            // A missing accessory is reported synchronously through
                            // onCommandResult. For GET_MAINTENANCE_MODE_ACTION_STATUS this gives a
                            // 111 event with value -3, since only 0 and -2 are remapped.
                            secondThread.getListener().onCommandResult(
                                    new DeviceCommand(cmdType, -3, mfpDevice));
                        } else if (connector.getAccessoryManager().hasPermission(acc)) {
                            AccessLogger.getInstance().logDevice("USB permission OK",
                                    "INFO: ");
                            runAndWait(secondThread);
                        } else {
                            // Without permission only the request flags reach the connector, with
                            // retry id 0 and a null payload byte array, and the permission request
                            // uses eventId.
                            sendPayload(mfpDevice, connector, 0,
                                    resultCode, null, acc, eventId);
                        }
                    } else if (mfpDevice != null && mfpDevice.getConnectionType() == ConnectionType.WIFI) {
                        runAndWait(thread);
                    } else if (mfpDevice != null && mfpDevice.getConnectionType() == ConnectionType.BT) {
                        runAndWait(thread);
                    } else {
                        AccessLogger.getInstance().logDevice("not connected", "INFO: ");
                        // Not connected is reported as -3 through onCommandResult, so the listener
                        // gets the command's own event code with the mapping used for -3 there.
                        thread.getListener().onCommandResult(
                                new DeviceCommand(cmdType, -3, mfpDevice));
                    }
                } else {
                    AccessLogger.getInstance().logDevice("Null argument or no info to retrieve.",
                            "ERROR: ");
                    // A null target sends eventId/1001 with the manager's current devices list as
                    // data.
                    deviceEventListener.deviceEvent(new DeviceEvent(eventId,
                            1001, devices));
                }
            }

        }).start();
    }

    /**
     * creates a command task.
     * 
     * @param id1 The command ID
     * @param cmdType The type of command
     * @param device The BugReport object of the connected device
     * @param usbDevice The UsbDevice of the connected USB device
     * @param resultCode The request flags
     * @param payload The payload to be sent
     * @param nsdAvail <code>true</code> if NSD connection is available
     * @return The DeviceCommandThread object, containing the DeviceCommand objects
     */
    private DeviceCommandThread createCommandTask(int id1, CommandType cmdType,
            BugReport device, UsbAccessoryDevice usbDevice, int resultCode, XmlElement payload,
            boolean nsdAvail) {
        // The request flags are always set, and the XML payload is converted with XmlMessageCodec
        // only when it is present, leaving the worker's payload untouched for null.
        DeviceCommandThread thread = new DeviceCommandThread(
                context, id1, cmdType, device, usbDevice, nsdAvail);
        thread.setRequestFlags(resultCode);
        if (payload != null) {
            thread.setPayload(XmlMessageCodec.toBytes(payload));
        }
        // Registering this manager routes the worker's result into onCommandResult.
        thread.setListener(this);
        return thread;
    }

    /**
     * Runs and waits.
     * 
     * @param thread The DeviceCommandThread object
     */
    private void runAndWait(DeviceCommandThread thread) {
        // Starts the worker and blocks the calling thread until it ends, so commands issued by one
        // request thread never overlap.
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // An interruption is only logged, and the caller continues as if the worker had
            // finished.
            AccessLogger.getInstance().logDevice("Internal service interrupted.", "ERROR: ");
        }
    }

    /**
     * Send payload.
     * 
     * @param target The BugReport object of the connected device
     * @param connector The UsbConnector object
     * @param retryId The retry ID
     * @param resultCode The request flags
     * @param payload The payload to be sent
     * @param acc The UsbDevice of the connected USB device
     * @param eventId The event ID
     */
    private void sendPayload(final BugReport target, final UsbConnector connector, int retryId,
            int resultCode, byte[] payload, UsbAccessoryDevice acc, int eventId) {
        // With a null target nothing is configured, no permission is requested and no event is
        // sent.
        if (target != null) {
            connector.setRequestId(retryId);
            connector.setDevice(target);
            connector.setOptionCode(resultCode);
            connector.setData(payload);
            // The connector receives the retry id, device, option code and data before the
            // permission request that carries eventId.
            connector.requestPermission(context, acc, eventId);
        }
    }

    /**
     * Execute with payload.
     * 
     * @param device The BugReport object of the connected device
     * @param cmdType The type of command
     * @param eventId The event ID
     * @param payload The payload to be sent
     */
    public void executeWithPayload(final BugReport device, final CommandType cmdType,
            final int eventId, final XmlElement payload) {
        // The payload is always sent; unlike executeCommand this path has no NONE discovery, and
        // it reports failures directly as eventId/1001.
        new Thread(new Runnable() {
            public void run() {
                if (device != null) {
                    // The payload bytes are produced once and used by the USB and Bluetooth/WiFi
                    // branches.
                    final byte[] data = XmlMessageCodec.toBytes(payload);
                    DeviceCommandThread thread = new DeviceCommandThread(
                            context, 0, cmdType, device, null, false);
                    thread.setListener(DeviceManager.this);
                    if (device.getConnectionType() == ConnectionType.USB) {
                        final UsbConnector connector = new UsbConnector(context);
                        UsbAccessoryDevice acc = connector.findAccessoryBySerial(device.getUserName());
                        // No accessory for the user name sends eventId/1001 with null data.
                        if (acc == null) {
                            deviceEventListener.deviceEvent(
                                    new DeviceEvent(eventId, 1001, null));
                        } else if (connector.getAccessoryManager().hasPermission(acc)) {
                            // With permission the accessory and payload bytes are set before the
                            // worker starts.
                            thread.setUsbDevice(acc);
                            thread.setPayload(data);
                            thread.start();
                            try {
                                thread.join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // The permission path gives the connector only request id 0, the
                            // device and the event id.
                            connector.setRequestId(0);
                            connector.setDevice(device);
                            connector.requestPermission(context, acc, eventId);
                        }
                    } else if (device.getConnectionType() == ConnectionType.BT
                            || device.getConnectionType() == ConnectionType.WIFI) {
                        // Bluetooth and WiFi get the payload bytes and run directly.
                        thread.setPayload(data);
                        thread.start();
                        try {
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Other connection types send eventId/1001 without contacting the device.
                        deviceEventListener
                                .deviceEvent(new DeviceEvent(eventId, 1001, null));
                    }
                } else {
                    // A null device is logged with the command name and answered with
                    // eventId/1001.
                    AccessLogger.getInstance().logDevice(cmdType.toString() + ": Null argument.",
                            "ERROR: ");
                    deviceEventListener.deviceEvent(new DeviceEvent(eventId, 1001,
                            null));
                }
            }

        }).start();
    }

    /**
     * Process result of a commmand execution.
     * 
     * @param result The DeviceCommand object
     */
    @Override
    public void onCommandResult(DeviceCommand result) {
        // Runs on whatever thread delivers the result; for the -3 results injected by this class
        // that is the request thread. Each case maps the command's result code to the value of an
        // event with that command's own code.
        switch (result.getType()) {
        case GET_DEVICE_INFO:
            // Only a code 0 batch result adds its payload to devices; other codes leave the list
            // unchanged.
            if (result.getResultCode() == 0 && !singleRequest) {
                BugReport bugReport = (BugReport) result.getPayload();
                devices.addElement(bugReport);
            }
            // Every batch result, success or failure, is counted. A device that fails first (e.g.
            // one switched off) does not end the batch on its own.
            if (!singleRequest) {
                completedCount++;
                // This fires once, when the last expected device has reported. For example, with
                // expectedCount 3, the third result sends the 101/1000 event with the devices that
                // answered, or 101/1001 when none did.
                if (completedCount == expectedCount) {
                    getDeviceEventListener().deviceEvent(new DeviceEvent(101,
                            devices.isEmpty() ? 1001 : 1000, devices));
                }
            } else if (result.getResultCode() == -2) {
                getDeviceEventListener().deviceEvent(new DeviceEvent(101,
                        1003, null));
            } else if (result.getResultCode() == -3) {
                getDeviceEventListener().deviceEvent(new DeviceEvent(101,
                        1001, null));
            } else if (result.getPayload() != null) {
                getDeviceEventListener().deviceEvent(new DeviceEvent(101,
                        1000, (BugReport) result.getPayload()));
            } else {
                getDeviceEventListener().deviceEvent(new DeviceEvent(101,
                        1001, null));
            }
            break;
        case SET_REMOTE_SERVICES_STATUS:
            // Code 0 gives 106/1000 and every other code 106/1001, both carrying the command's
            // payload.
            if (result.getResultCode() == 0) {
                deviceEventListener.deviceEvent(new DeviceEvent(106,
                        1000, result.getPayload()));
            } else {
                deviceEventListener.deviceEvent(new DeviceEvent(106,
                        1001, result.getPayload()));
            }
            break;
        case GET_SNAPSHOT:
            FileRecord snapshot = null;
            // Code -1 reports 102/1001 with the payload vector when there is one, and with the
            // collected snapshotResults otherwise; it does not touch the counters.
            if (result.getResultCode() == -1) {
                if (result.getPayload() == null) {
                    getDeviceEventListener().deviceEvent(new DeviceEvent(102,
                            1001, snapshotResults));
                } else {
                    getDeviceEventListener().deviceEvent(new DeviceEvent(102,
                            1001, (Vector<FileRecord>) result.getPayload()));
                }
            } else if (result.getResultCode() == -2) {
                // Code -2 gives 102/1003 without counting the result.
                getDeviceEventListener().deviceEvent(new DeviceEvent(102,
                        1003, null));
            } else {
                snapshot = (FileRecord) result.getPayload();
                // Every other code counts the record once, and previousCount records the value
                // before the increment.
                int previousCount = completedCount;
                completedCount++;
                if (result.getResultCode() == 0) {
                    // A code 0 result for a type 64 record undoes the increment. From
                    // completedCount 1, a type 64 record stays at 1 and skips incrementCount,
                    // while a type 8 record moves to 2 and calls incrementCount.
                    if (snapshot.getFileType() == 64) {
                        completedCount--;
                        SavingMonitor.getInstance().removeSavingSnapshot(snapshot.getChecksum());
                    }
                    
                    if (completedCount > previousCount) {
                        SavingMonitor.getInstance().incrementCount(snapshot.getChecksum());
                    }
                    // Every code 0 record is sent to the listener as its own 102/1000 event.
                    getDeviceEventListener().deviceEvent(new DeviceEvent(102,
                            1000, snapshot));
                } else if (result.getResultCode() == 1002) {
                    // Code 1002 is forwarded as 102/1002; the record counts toward completion but
                    // is not kept.
                    getDeviceEventListener().deviceEvent(new DeviceEvent(102,
                            1002, null));
                } else {
                    // Any other code keeps the record for the final report.
                    snapshotResults.add(snapshot);
                    if (result.getResultCode() == 4) {
                        if (snapshot.getFileType() == 64
                                || snapshot.getFileType() == 128) {
                            // For code 4, records of type 64 or 128 are removed again and dropped
                            // from SavingMonitor; they still count toward completion.
                            snapshotResults.remove(snapshotResults.size() - 1);
                            SavingMonitor.getInstance().removeSavingSnapshot(snapshot.getChecksum());
                        }
                    }
                }
                // Checked after each counted record, so it fires on the record that makes
                // completedCount equal expectedCount.
                if (completedCount == expectedCount) {
                    if (snapshotResults.size() > 0) {
                        // Kept records go out as 102/1001, and only after that call returns is
                        // each one deleted through ReportHandler.
                        getDeviceEventListener().deviceEvent(new DeviceEvent(102,
                                1001, snapshotResults));
                        ReportHandler reportHandler = new ReportHandler(context);
                        for (FileRecord record : snapshotResults) {
                            reportHandler.deleteReport(record);
                        }
                    } else {
                        // When nothing was kept the closing event is 102/1000 with no data.
                        getDeviceEventListener().deviceEvent(new DeviceEvent(102,
                                1000, null));
                    }
                }
            }
            break;
        case GET_CONN_AND_REG_STAT:
            if (result.getResultCode() == 0) {
                // In a batch only code 0 results are added and counted; nonzero codes fall to the
                // branches below and are reported one by one.
                if (!singleRequest) {
                    BugReport bugReport = (BugReport) result
                            .getPayload();
                    devices.addElement(bugReport);
    
                    completedCount++;
                    // With expectedCount 2, the second code 0 result sends 103/1000 with both
                    // devices.
                    if (completedCount == expectedCount) {
                        getDeviceEventListener().deviceEvent(new DeviceEvent(
                                103, 1000,
                                devices));
                    }
                } else if (result.getPayload() != null) {
                    // A single request forwards the returned device as 103/1000, or 103/1001 when
                    // no payload came back.
                    getDeviceEventListener().deviceEvent(new DeviceEvent(
                            103, 1000,
                            (BugReport) result.getPayload()));
                } else {
                    getDeviceEventListener().deviceEvent(new DeviceEvent(
                            103, 1001, null));
                }
            } else if (result.getResultCode() == -2) {
                // -2 gives 103/1003 and every other nonzero code 103/1001, in batch and single
                // mode alike.
                getDeviceEventListener().deviceEvent(new DeviceEvent(
                        103,
                        1003, null));
            } else {
                getDeviceEventListener().deviceEvent(new DeviceEvent(
                        103,
                        1001, null));
            }
            break;
        case SET_REGISTRATION_STATUS:
            // Code 0 batch results are added and counted, and 105/1000 with the list is sent when
            // completedCount reaches expectedCount.
            if (result.getResultCode() == 0) {
                if (!singleRequest) {
                    BugReport mfpDevice = (BugReport) result
                            .getPayload();
                    devices.addElement(mfpDevice);
    
                    completedCount++;
                    if (completedCount == expectedCount) {
                        getDeviceEventListener().deviceEvent(new DeviceEvent(
                                105, 1000,
                                devices));
                    }
                } else if (result.getResultCode() == -2) {
                    getDeviceEventListener().deviceEvent(new DeviceEvent(
                            105,
                            1003, null));
                } else if (result.getPayload() != null) {
                    // A single request forwards the returned device as 105/1000.
                    BugReport device = (BugReport) result.getPayload();
                    getDeviceEventListener().deviceEvent(new DeviceEvent(
                            105, 1000, device));
                } else {
                    getDeviceEventListener().deviceEvent(new DeviceEvent(
                            105, 1001, null));
                }
            } else {
                // Nonzero codes give 105/1001 with the payload cast to BugReport, so the payload
                // must be a BugReport or null.
                getDeviceEventListener().deviceEvent(new DeviceEvent(
                        105, 1001,
                        (BugReport) result.getPayload()));
            }
            break;
        case REGISTER_DEVICE:
            // Code 0 forwards the registered device as 104/1000, and -2 maps to 1003.
            if (result.getResultCode() == 0) {
                deviceEventListener.deviceEvent(new DeviceEvent(104,
                        1000, (BugReport) result.getPayload()));
            } else if (result.getResultCode() == -2) {
                deviceEventListener.deviceEvent(new DeviceEvent(104,
                        1003, null));
            } else {
                // Other codes are passed through unchanged as the event value, so a -3 result
                // becomes 104/-3.
                deviceEventListener.deviceEvent(new DeviceEvent(104,
                        result.getResultCode(), null));
            }
            break;
        case START_FW_UPGRADE:
            // The value starts at 1001; 0 becomes 1000, -2 becomes 1003 and 9 stays 9, so a code 5
            // result reports 107/1001 with the payload.
            DeviceEvent event = new DeviceEvent(107,
                    1001, result.getPayload());
            if (result.getResultCode() == 0) {
                event.setValue(1000);
            } else if (result.getResultCode() == -2) {
                event.setValue(1003);
            } else if (result.getResultCode() == 9) {
                event.setValue(9);
            }
            deviceEventListener.deviceEvent(event);
            break;
        case SEND_FW_FILE:
            // 0 becomes 1000, -3 becomes 1001 and -2 becomes 1003. Any other code is used as the
            // value itself, so code 7 gives 108/7.
            DeviceEvent fileEvent = new DeviceEvent(108,
                    1001, result.getPayload());
            if (result.getResultCode() == 0) {
                fileEvent.setValue(1000);
            } else if (result.getResultCode() == -3) {
                fileEvent.setValue(1001);
            } else if (result.getResultCode() == -2) {
                fileEvent.setValue(1003);
            } else {
                fileEvent.setValue(result.getResultCode());
            }
            deviceEventListener.deviceEvent(fileEvent);
            break;
        case GET_MAINTENANCE_MODE_TEMPLATE:
            // The value starts as the raw result code, with only 0 and -2 remapped, so a -3 result
            // reaches the listener as 109/-3.
            DeviceEvent mtEvent = new DeviceEvent(109,
                    result.getResultCode(), result.getPayload());
            if (result.getResultCode() == 0) {
                mtEvent.setValue(1000);
            } else if (result.getResultCode() == -2) {
                mtEvent.setValue(1003);
            }
            deviceEventListener.deviceEvent(mtEvent);
            break;
        case GET_FIRMWARE_UPGRADE_STATUS:
            // Same mapping as the template case: 0 to 1000, -2 to 1003, other codes passed
            // through.
            DeviceEvent fwEvent = new DeviceEvent(110,
                    result.getResultCode(), result.getPayload());
            if (result.getResultCode() == 0) {
                fwEvent.setValue(1000);
            } else if (result.getResultCode() == -2) {
                fwEvent.setValue(1003);
            }
            deviceEventListener.deviceEvent(fwEvent);
            break;
        case GET_MAINTENANCE_MODE_ACTION_STATUS:
            // The value starts as the raw code, and for code 0 the data is replaced by text taken
            // from the payload.
            DeviceEvent mactEvent = new DeviceEvent(111,
                    result.getResultCode(), result.getPayload());
            if (result.getResultCode() == 0) {
                // For code 0 the payload must be a Vector of XmlElement whose first element has at
                // least one child. An empty vector or a childless element throws
                // NoSuchElementException, and no event is sent.
                XmlElement status = (XmlElement)((Vector<XmlElement>) result.getPayload()).firstElement();
                XmlElement data = (XmlElement) status.getChildren().firstElement();
                mactEvent.setData(data.getText());
                mactEvent.setValue(1000);
            } else if (result.getResultCode() == -2) {
                mactEvent.setValue(1003);
            }
            deviceEventListener.deviceEvent(mactEvent);
            break;
        case GET_MAINTENANCE_MODE_SETTINGS:
            // Same mapping as the other maintenance results, with the payload left as data.
            DeviceEvent mmsEvent = new DeviceEvent(112,
                    result.getResultCode(), result.getPayload());
            if (result.getResultCode() == 0) {
                mmsEvent.setValue(1000);
            } else if (result.getResultCode() == -2) {
                mmsEvent.setValue(1003);
            }
            deviceEventListener.deviceEvent(mmsEvent);
            break;
        case SET_MAINTENANCE_MODE_SETTINGS:
            // 0 becomes 1000, -2 becomes 1003, and other codes pass through with the payload.
            DeviceEvent smMmsEvent = new DeviceEvent(113,
                    result.getResultCode(), result.getPayload());
            if (result.getResultCode() == 0) {
                smMmsEvent.setValue(1000);
            } else if (result.getResultCode() == -2) {
                smMmsEvent.setValue(1003);
            }
            deviceEventListener.deviceEvent(smMmsEvent);
            break;
        case RUN_MAINTENANCE_MODE_ACTION:
            // 0 becomes 1000, -2 becomes 1003, and other codes pass through with the payload.
            DeviceEvent rmAction = new DeviceEvent(114,
                    result.getResultCode(), result.getPayload());
            if (result.getResultCode() == 0) {
                rmAction.setValue(1000);
            } else if (result.getResultCode() == -2) {
                rmAction.setValue(1003);
            }
            deviceEventListener.deviceEvent(rmAction);
            break;
        case GET_CONSUMABLES:
            // Code 0 gives 115/1000, code 1 gives 115/1004 and -3 gives 115/1001; any other code
            // sends no event at all.
            if (result.getResultCode() == 0) {
                getDeviceEventListener().deviceEvent(new DeviceEvent(115,
                        1000, result.getPayload()));
            } else if (result.getResultCode() == 1) {
                // The log line is written only when the isSendCountersAndConsumables preference
                // check passes; the 1004 event is sent either way.
                if (AppPreferences.isStateServerEnvironment(context, 
                        "isSendCountersAndConsumables")) {
                    AccessLogger.getInstance().logServer(
                            " No new data; consumables not sent.", "INFO: ");
                }
                getDeviceEventListener().deviceEvent(new DeviceEvent(115,
                        1004, result.getPayload()));
            } else if (result.getResultCode() == -3) {
                getDeviceEventListener().deviceEvent(new DeviceEvent(115,
                        1001, null));
            }
            break;
        case GET_COUNTERS:
            // Code 0 gives 116/1000, code 2 gives 116/1005 and -3 gives 116/1001; any other code
            // sends no event.
            if (result.getResultCode() == 0) {
                getDeviceEventListener().deviceEvent(new DeviceEvent(116,
                        1000, result.getPayload()));
            } else if (result.getResultCode() == 2) {
                // Logged only when the isSendCountersAndConsumables preference check passes; the
                // 1005 event is sent regardless.
                if (AppPreferences.isStateServerEnvironment(context, 
                        "isSendCountersAndConsumables")) {
                    AccessLogger.getInstance().logServer(
                            " No new data; counters not sent.", "INFO: ");
                }
                getDeviceEventListener().deviceEvent(new DeviceEvent(116,
                        1005, result.getPayload()));
            } else if (result.getResultCode() == -3) {
                getDeviceEventListener().deviceEvent(new DeviceEvent(116,
                        1001, null));
            }
            break;
        case GET_AGENT_INFO:
            // Code 0 forwards the payload as 117/1000, and every other code gives 117/1001 with
            // null data.
            if (result.getResultCode() == 0) {
                getDeviceEventListener().deviceEvent(new DeviceEvent(117,
                        1000, result.getPayload()));
            } else {
                getDeviceEventListener().deviceEvent(new DeviceEvent(117,
                        1001, null));
            }
            break;
        // Command types without a case here produce no event.
        default:
            break;
        }
    }
   
    /**
     * Handles a device method that returns a result.
     *
     * @param target The connected device
     * @param cmdType The command to execute
     * @param eventId The event ID
     * @param payload The payload to send
     * @param flags The request flags
     * @return The object containing the result
     */
    private Object invokeDeviceCommand(final BugReport target, final CommandType cmdType,
            final int eventId, final XmlElement payload, final int flags) {
        // Runs on the caller's thread and returns boxed values: 1001 for a null device, -3 when no
        // accessory is found or the device is not connected, null after a permission request, and
        // otherwise the extractResult value.
        if (target == null) {
            AccessLogger.getInstance().logDevice("device is null.", "ERROR: ");
            return 1001;
        }
        AccessLogger.getInstance().logDevice(cmdType.toString() + target.getUserName(),
                "INFO: ");
        final UsbConnector connector = new UsbConnector(context);
        boolean useNsd = false;
        // The NSD flag is true only for WIFI, and only the worker built next carries it; the USB
        // path builds a separate worker with the flag false.
        if (target.getConnectionType() == ConnectionType.WIFI) {
            useNsd = true;
            NsdStore.getInstance(context);
        }
        DeviceCommandThread thread = createCommandTask(0, cmdType,
                target, null, flags, payload, useNsd);

        BugReport mfpDevice = target;
        Object result = null;
        
        // NONE is replaced by a fresh USB discovery, which may be null and then ends as -3.
        if (target.getConnectionType() == ConnectionType.NONE) {
            UsbConnector connectMfpDevice = new UsbConnector(context);
            mfpDevice = connectMfpDevice.discoverDevice();
        }

        if (mfpDevice != null && mfpDevice.getConnectionType() == ConnectionType.USB) {
            // The USB worker is built with the discovered device and its accessory, and the result
            // is read from that worker.
            UsbAccessoryDevice acc = connector.findAccessoryBySerial(mfpDevice.getUserName());
            if (acc == null) {
                result = -3;
            } else if (connector.getAccessoryManager().hasPermission(acc)) {
                AccessLogger.getInstance().logDevice("USB permission OK",
                        "INFO: ");
                result = extractResult(createCommandTask(0, cmdType,
                        mfpDevice, acc, flags, payload, false), eventId);
            } else {
                // Without permission the connector gets retry id 0, the flags and a null payload,
                // and the method returns null.
                sendPayload(mfpDevice, connector, 0, flags, null, acc, eventId);
            }
        } else if (mfpDevice != null && mfpDevice.getConnectionType() == ConnectionType.BT) {
            // Bluetooth and WiFi read the result from the worker built above.
            result = extractResult(thread, eventId);
        } else if (mfpDevice != null && mfpDevice.getConnectionType() == ConnectionType.WIFI) {
            result = extractResult(thread, eventId);
        } else {
            AccessLogger.getInstance().logDevice("not connected", "INFO: ");
            result = -3;
        }
        return result;
    }

    /**
     * Extract result.
     * 
     * @param thread The DeviceCommandThread object
     * @param id The event ID
     * @return The object with the result
     */
    private Object extractResult(DeviceCommandThread thread, int id) {
        // Only event id 109 reads the maintenance template and 112 the maintenance settings from
        // the worker; any other id returns null.
        switch (id) {
        case 109:
            return thread.getMaintenanceTemplate();
        case 112:
            return thread.getMaintenanceModeSettings();
        default:
            break;
        }
        return null;
    }
}
