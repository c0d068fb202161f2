/*
 * Runs one of two flows on a background worker, chosen by the intent's "activity" extra, and
 * reports each step through the "receiver" ResultReceiver with numeric codes. "start discovery"
 * browses for the TDRS service type with NsdManager, resolves the match and stores host, port,
 * name, type and command path in NsdStore. "authenticate device" reads that record back and drives
 * a chain of DeviceManager requests whose answers return through deviceEvent: device info (101),
 * connection and registration status (103), consumables (115), then counters (116). Consumables
 * and counters may be uploaded via SessionHelper, and netConnectionEvent continues the chain (118,
 * 119) until it sends code 200.
 */
package com.galmerio.kfs.comm.device.wifi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;
import android.util.Log;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.comm.device.DeviceManager;
import com.galmerio.kfs.comm.device.event.DeviceEvent;
import com.galmerio.kfs.comm.device.event.DeviceEventListener;
import com.galmerio.kfs.comm.network.HttpInternalService;
import com.galmerio.kfs.comm.network.NetworkEvent;
import com.galmerio.kfs.comm.network.NetworkEventListener;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.database.NsdStore;
import com.galmerio.kfs.log.AccessLogger;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.data.model.SessionInfo;
import com.galmerio.kfs.ui.screens.DeviceListScreen;
import com.galmerio.kfs.util.AppPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WiFiDiscoveryService extends IntentService implements DeviceEventListener, NetworkEventListener
{
    /**
     * Tag for Android log output only; AccessLogger messages carry their own text.
     */
    private static String logTag            = "WiFi Device Discovery: ";
    /**
     * Exact DNS-SD type compared in onServiceFound, including the trailing dot.
     */
    private static String tdrsServiceType   = "_tdrsservices._tcp.";
    /**
     * Stored as the record's description and appended by getServerUrl after host and port.
     */
    private static String commandPath       = "/deviceservices/kdc/tdrsservice/command";
    NsdManager    nsdManager;
    /**
     * Static count of matching services found since the last startDiscovery; onServiceResolved
     * uses it to tell one device from several.
     */
    private static int    discoveredCount   = 0;

    NsdManager.DiscoveryListener discoveryListener;
    NsdManager.ResolveListener   resolveListener;
    
    /**
     * Holds the service most recently found and then replaced by its resolved form; resolveService
     * also locks on it.
     */
    public static NsdServiceInfo mNsdServiceInfo;
    
    private NsdStore settings = null;
    private Context context;
    
    /**
     * Keys under which authenticateDevice fills the params map.
     */
    private String  authKeyName        = "AUTHKEY";
    private String  pathKeyName        = "PATH";
    private String  addressKeyName     = "ADDRESS";
    private String  serviceNameKeyName = "SERVICE_NAME";
    /**
     * Filled from the resolved service in onServiceResolved and written to the database by
     * saveDeviceSettings.
     */
    private String  serviceName        = null;
    private String  serviceType        = null;
    private String  hostAddress        = null;
    private int     port               = 0;
    /**
     * Reset to 1 for every intent and passed unchanged with each DeviceManager request in the
     * chain.
     */
    private int     requestId;
    private Map<String, String> params;
    private BugReport device;
    /**
     * Bundle sent with most result codes; handleDeviceResponse replaces it with one holding "type"
     * 100 before sending 1001.
     */
    private Bundle  extras;

    private ResultReceiver resultReceiver;
    
    public WiFiDiscoveryService()
    {
        super("NSDService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Get the service context
        context = this;
        
        // Per-intent state is reset here, so device is null when authenticateDevice sends its
        // first request.
        requestId = 1;
        
        params = new HashMap<String, String>();
        
        device = null;
        
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        String activity = intent.getStringExtra("activity");
        
        resultReceiver = receiver;
        
        // Without a receiver nothing runs, since every step reports through it.
        if (resultReceiver != null)
        {
            extras = new Bundle();
            
            // The activity extra must be set; a switch on a null String throws
            // NullPointerException, and unknown values do nothing.
            switch (activity)
            {
                case "start discovery":
                    // Codes 100 and 101 tell the caller which flow started, before any work is
                    // done.
                    resultReceiver.send(100, extras);
                    startDiscovery();
                    break;
                case "authenticate device":
                    resultReceiver.send(101, extras);
                    authenticateDevice(); 
                    break;
                default:
                    break;
            }
        }
    }
    
    private String getServerUrl()
    {
        settings = NsdStore.getInstance(context);
        SessionInfo info = settings.getNsdService();
        String serverUrl = context.getString(R.string.AGENT_REGISTRATION_SERVER_URL_DEFAULT) +
                           info.getName() + ":" + info.getTimeZone() + info.getDescription();
        return serverUrl;
    }
    
    private String getServiceName()
    {
        settings = NsdStore.getInstance(context);
        // The service name is kept in the record's url field by saveDeviceSettings.
        return settings.getNsdService().getUrl();
    }
    
    /**
     * Reads the port that saveDeviceSettings stored in the timeZone field; returns 0 when nothing
     * is stored.
     */
    public int getPort()
    {
        settings = NsdStore.getInstance(context);
        int port = 0;
        SessionInfo info = settings.getNsdService();
        if (info != null)
        {
            port = info.getTimeZone();
        }   
        return port;
    }
    
    /****
     * getDeviceCredentials
     * Get WiFi credentials.
     * @return credentials
     */
    public String getDeviceCredentials()
    {
        // Index 0 is taken as the user name and index 1 as the password; the list must hold at
        // least two entries.
        ArrayList<String> credentials = AppPreferences.loadWifiCredentials(context);
        // Joined as "user:password", e.g. "admin" and "pw" give "admin:pw", before Base64 encoding
        // by NsdStore.
        String usernamePassword = credentials.get(0) + String.valueOf(':') + credentials.get(1);
        return NsdStore.getInstance(context).encodeBase64(usernamePassword);
    }
    
    private String getHostAndPort()
    {
        String hostAndPort = null;
        settings = NsdStore.getInstance(context);
        SessionInfo info = settings.getNsdService();
        String hostOnly = null;
        if (info != null)
        {
            hostOnly = info.getName();
        }
        // With no stored record this yields "null:0", since hostOnly stays null and getPort
        // returns 0.
        hostAndPort = hostOnly + ":" + getPort();
        return hostAndPort;
    }
    
    private void authenticateDevice()
    {
        String authKey = getDeviceCredentials();
        String path = getHostAndPort();
        String address = getServerUrl();
        String serviceName = getServiceName();
        
        // The host-and-port string goes under ADDRESS and the full server URL under PATH.
        params.put(authKeyName, authKey);
        params.put(addressKeyName, path);
        params.put(pathKeyName, address);
        params.put(serviceNameKeyName, serviceName);
        
        // Each step builds a fresh DeviceManager and registers it and this service statically
        // before sending, so the reply is delivered to deviceEvent.
        DeviceManager deviceManager = new DeviceManager(AppState.appContext);     
        DeviceManager.setDeviceEventListener(this);
        DeviceManager.setInstance(deviceManager);
        
        // Create and send new request.
        deviceManager.getDeviceInfo(device, requestId);            
    }
    
    /**
     * Next step after the status check: asks for consumables for the device saved in this.device.
     */
    private void requestDeviceDetails()
    {
        DeviceManager deviceManager = new DeviceManager(AppState.appContext);     
        DeviceManager.setDeviceEventListener(this);
        DeviceManager.setInstance(deviceManager);
        
        // Create new request.
        deviceManager.getConsumables(device, requestId);
    }
    
    /**
     * Asks for counters; handleConsumableResponse reaches here whether or not consumables were
     * uploaded.
     */
    private void requestConsumableInfo()
    {
        DeviceManager deviceManager = new DeviceManager(AppState.appContext);     
        DeviceManager.setDeviceEventListener(this);
        DeviceManager.setInstance(deviceManager);

        deviceManager.getCounters(device, requestId);
    }
    
    /**
     * Handle the request to authenticate the device and save it to the database 
     * 
     * @param    device the device returned from device API
     * @param    responseCode returned from device API
     * @return   None
     */
    private void handleDeviceResponse(BugReport device, int responseCode)
    {
        // 1000 saves the device, keeps it for the later requests and continues with the connection
        // and registration status request.
        if (responseCode == 1000)
        {
            MfpDeviceHandler.getInstance(context).saveDevice(device);
            AccessLogger.getInstance().logDevice("Get device via WiFi connection was successful", "DEBUG: ");
            this.device = device;
            
            DeviceManager deviceManager = new DeviceManager(AppState.appContext);     
            DeviceManager.setDeviceEventListener(this);
            DeviceManager.setInstance(deviceManager);
            
            deviceManager.getConnectionAndRegistrationStatus(this.device, requestId);
        }
        else if (responseCode == 1003)
        {
            // 1003 and 1001 end the chain with a result to the receiver; any other code ends it
            // silently.
            resultReceiver.send(1003, extras);
        }	
        else if (responseCode == 1001)
        {
            extras = new Bundle();
            extras.putInt("type", 100);
            resultReceiver.send(1001, extras);
        }
    }
    
    /**
     * Handle response for connection and registration status
     * 
     * @param    device the device returned from device API
     * @param    responseCode returned from device API
     * @return   None
     */
    private void handleDeviceStatusResponse(BugReport device, int responseCode)
    {
        // 1000 merges stored settings before saving; any code other than 1003 still moves on to
        // consumables.
        if (responseCode == 1000)
        {
            MfpDeviceHandler mfpDeviceHandler = MfpDeviceHandler.getInstance(this);
            
            // The stored record is looked up by getUserName, used here as the serial key.
            BugReport bugReport = mfpDeviceHandler.getDeviceBySerial(device.getUserName());
            
            if (bugReport != null)
            {
            	// The stored screenshot flag wins; e.g. incoming true and stored false set both
            	// screenshot and anonymous to false on the device.
            	if (device.isAttachScreenshot() != bugReport.isAttachScreenshot())
            	{
            		device.setAttachScreenshot(bugReport.isAttachScreenshot());
            		if (!bugReport.isAttachScreenshot()) device.setAnonymous(false);
            	}
            }
            
            SessionHelper.saveDevice(device, this, true);
            
            requestDeviceDetails();
            
        }
        else if (responseCode == 1003)
        {
            // 1003 is the only status code that stops the chain here.
            resultReceiver.send(1003, extras);
        }
        else
        {
        	requestDeviceDetails();
        }		
    }
    
    /**
     * Handle response for consumable information from device.
     * 
     * @param    responseCode returned from device API
     * @param    device the device returned from device API
     * @return   None
     */
    private void handleConsumableResponse(int responseCode, BugReport device)
    {
        // A saved preference, not a live network check, decides whether uploads happen at all.
        boolean isWiFiConnected = AppPreferences.isStateServerEnvironment(this, "isSendCountersAndConsumables");
    	
        if (responseCode == 1000)
        {
        	if (device != null && isWiFiConnected)
	        {
        		// The upload result arrives in netConnectionEvent, which then requests counters.
        		uploadConsumables(device);
	        }
	        else
	        {
	            requestConsumableInfo();
	        }
        }
        else if (responseCode == 1004)
        {
        	// 1004 uploads only when no consumable upload is recorded yet for
        	// "hasConsumableUpload".
        	boolean uploadCheck = AppPreferences.isCountersAndConsumablesUploadState(this, "hasConsumableUpload");
        	
        	if (device != null && isWiFiConnected && !uploadCheck)
	        {
        		uploadConsumables(device);
	        }
	        else
	        {
	            requestConsumableInfo();
	        }
        }      
        else
        {
            // Any other code skips the upload and goes straight to counters.
            requestConsumableInfo();  
        }
        
        AccessLogger.getInstance().logDevice("Consumable Response: " + responseCode, "INFO: ");
    }
    
    /**
     * Upload the consumables.
     * 
     * @param    device the device whose consumables are uploaded
     * @return   None
     */
    private void uploadConsumables(BugReport device)
    {
        // Register this object as the network connection listener
        HttpInternalService.setNetConnectionListener(this);
        
        // Upload the consumables
        SessionHelper.sendConsumables(this, device);
    }
    
    /**
     * Handle response for counter information from device.
     * 
     * @param    responseCode returned from device API
     * @param    device the device returned from device API
     * @return   None
     */
    private void handleCounterResponse(int responseCode, BugReport device)
    {
        boolean isWiFiConnected = AppPreferences.isStateServerEnvironment(this, "isSendCountersAndConsumables");
    	
        if (responseCode == 1000)
        {
        	if (device != null && isWiFiConnected)
	        {
        		uploadCounters(device);
	        }
	        else
	        {
	            // Without an upload the chain ends by refreshing the device list, and code 200 is
	            // not sent.
	            DeviceListScreen.getInstance().populateList();
	        }
        }
        else if (responseCode == 1005)
        {
        	// 1005 uploads only when "hasCounterUpload" shows no earlier counter upload.
        	boolean uploadCheck = AppPreferences.isCountersAndConsumablesUploadState(this, "hasCounterUpload");
        	
        	if (device != null && isWiFiConnected && !uploadCheck)
	        {
        		uploadCounters(device);
	        }
        	else
	        {
	            DeviceListScreen.getInstance().populateList();
	        }
        }        
        else
        {
            DeviceListScreen.getInstance().populateList();  
        }
        
        AccessLogger.getInstance().logDevice("Counter Response: " + responseCode, "INFO: ");
    }
    
    /**
     * Upload counters
     * 
     * @param    device the device whose counters are uploaded
     * @return   None
     */
    private void uploadCounters(BugReport device)
    {
        // Register this object as the network connection listener
        HttpInternalService.setNetConnectionListener(this);
        
        // Upload counters
        SessionHelper.sendCounters(this, device);
    }
    
    @Override
    public void deviceEvent(DeviceEvent deviceEvent)
    {
    	int messageId = deviceEvent.getCode();
        int responseCode = deviceEvent.getValue();
        Object data = deviceEvent.getData();

        BugReport device = null;
        
        // Non-BugReport data is logged but still dispatched with a null device.
        if (data instanceof BugReport)
        {
            device = (BugReport) data;
        }
        else
        {
        	AccessLogger.getInstance().logDevice("Wi-Fi discovery service event: invalid params", "DEBUG: ");
        }

        // Message ids not listed here are ignored, which ends the chain.
        switch (messageId)
        {
        	case 101:
        		handleDeviceResponse(device, responseCode);
            	break;
        	case 103:
        		handleDeviceStatusResponse(device, responseCode);
            	break;
        	case 115:
        		handleConsumableResponse(responseCode, device);
        		break;
        	case 116:
        		handleCounterResponse(responseCode, device);
        		break;
        }
    }
    
    @Override
    public void netConnectionEvent(NetworkEvent event)
    {
        switch (event.getRequestId())
        {
            // Records the upload status code per serial via setCounter, then continues with the
            // counters request.
            case 118:
                BugReport device = (BugReport) event.getData();
                if (device != null)
                {
                    // Set consumable status flag
                    SessionHelper.setCounter(device.getUserName(), event.getStatusCode());
                }
                
                requestConsumableInfo();
                break;

            // Records status via setLife, marks the device as reached over WiFi, saves it and ends
            // the chain with 200.
            case 119:
                BugReport device1 = (BugReport) event.getData();
                if (device1 != null)
                {
                    // Set counters status flag
                    SessionHelper.setLife(device1.getUserName(), event.getStatusCode());
                    device1.setConnectionType(BugReport.ConnectionType.WIFI);
                }
                
                // Save the device to database
                MfpDeviceHandler.getInstance(context).saveDevice(device1);

                resultReceiver.send(200, extras);
                break;
        }  
    }
    
    /**
     * Start listening for devices.
     * 
     * @param	N/A
     * @return 	N/A
     */
    private void startDiscovery()
    {
        AccessLogger.getInstance().logDevice("NSD device discovery has started...", "INFO: ");
        Log.i(logTag, "NSD device discovery has started...");
        
        // Reset so each discovery run counts only its own matches.
        discoveredCount = 0;
        nsdManager = (NsdManager) this.context.getSystemService(this.context.NSD_SERVICE);
        createDiscoveryListener();
        // Protocol 1 is NsdManager.PROTOCOL_DNS_SD; results arrive on the listener built just
        // before.
        nsdManager.discoverServices(tdrsServiceType, 1, discoveryListener );
    }
    
    /**
     * Create the discovery listener
     * 
     * @param    N/A
     * @return   N/A
     */
    private void createDiscoveryListener()
    {
        discoveryListener = new NsdManager.DiscoveryListener() {
        	
            @Override
            public void onDiscoveryStarted(String regType)
            {
                Log.d(logTag, "Service discovery started");
            }
            
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo)
            {
                // Only matching services are counted and resolved; any other type sends 1008 to
                // the receiver.
                if (serviceInfo.getServiceType().equals(tdrsServiceType))
                {
                	discoveredCount++;
                    AccessLogger.getInstance().logDevice("Successful WiFi service discovery: " + serviceInfo, "INFO: ");
                    Log.i(logTag, "Service discovery success" + serviceInfo);
                    
                    resolveService(serviceInfo);
                }
                else 
                {
                    AccessLogger.getInstance().logDevice("Non TDRS service type found: " + serviceInfo, "INFO: ");
                    resultReceiver.send(1008, extras);
                }
                
                // Discovery is stopped after the first reported service, matching or not.
                if (discoveryListener != null && nsdManager != null)
                {
                    AccessLogger.getInstance().logDevice("Calling stopServiceDiscovery...", "INFO: ");
                    nsdManager.stopServiceDiscovery(discoveryListener);
                    AccessLogger.getInstance().logDevice("Done.", "INFO: ");
                }
            }
            
            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo)
            {
                AccessLogger.getInstance().logDevice("Service lost", "INFO: ");
            }	
            
            @Override
            public void onDiscoveryStopped(String serviceType)
            {
                AccessLogger.getInstance().logDevice("Service discovery stopped", "INFO: ");
                Log.e("discovery: ", "...stopped.");
            }
            
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode)
            {
                // Start and stop failures are only logged; the receiver gets no code for them.
                Log.i(logTag, "Start Discovery failed: Error code:" + errorCode);
                AccessLogger.getInstance().logDevice("Start discovery failed: Error code: " + errorCode, "ERROR: ");
            }
            
            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode)
            {
                Log.i(logTag, "Stop Discovery failed: Error code:" + errorCode);
                AccessLogger.getInstance().logDevice("Stop discovery failed: Error code: " + errorCode, "ERROR: ");
            }
        };  
    }
    
    /**
     * Initialize resolve listener and resolve service
     * 
     * @param    NsdServiceInfo serviceInfo
     * @return   N/A
     */
    private void resolveService(NsdServiceInfo serviceInfo)
    {
        // A fresh listener per resolve, since NsdManager does not accept a resolve listener that
        // is still in use.
        createResolveListener();
        mNsdServiceInfo = serviceInfo;
        synchronized(mNsdServiceInfo)
        {
            nsdManager.resolveService(mNsdServiceInfo, resolveListener);
        }
    }
    
    /**
     * Create the resolve listener
     * 
     * @param    N/A
     * @return   N/A
     */
    private void createResolveListener()
    {
        resolveListener = new NsdManager.ResolveListener() 
        {
            
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) 
            {
                // A failed resolve is only logged, so the receiver hears nothing after the earlier
                // 100.
                AccessLogger.getInstance().logDevice("ERROR: Service cannot be resolved", "ERROR: ");
            }
            
            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) 
            {
                mNsdServiceInfo = serviceInfo;
            	
                // More than one match clears any stored service and sends 1008 instead of saving.
                if (discoveredCount > 1)
                {
                	//Check if there is an existing SQL entry
                	if (NsdStore.getInstance(context).getNsdService() != null)
                	{
                		// Delete the stored NSD service
                		NsdStore.getInstance(context).deleteNsdService();
                	}
                	
                	resultReceiver.send(1008, extras);
                }
                else if (mNsdServiceInfo != null && discoveredCount == 1)
                {
                    Log.i("infoString: ", mNsdServiceInfo.toString());
                    serviceName = mNsdServiceInfo.getServiceName();
                    serviceType = mNsdServiceInfo.getServiceType();
                    hostAddress = mNsdServiceInfo.getHost().getHostAddress();
                    port = mNsdServiceInfo.getPort();     
                    saveDeviceSettings();
                    resultReceiver.send(1006, extras);
                }
            }
        };
    }
    
    /**
     * Save the device settings to database.
     * 
     * @param	N/A
     * @return 	N/A
     */
    private void saveDeviceSettings()
    {
        NsdStore store = NsdStore.getInstance(context);
        SessionInfo info = null;
        info = new SessionInfo();
        Log.i(logTag, "update db");
        // Field mapping read back elsewhere: url holds the service name, token the type, name the
        // host address, timeZone the port and description the command path.
        info.setUrl(serviceName);
        info.setToken(serviceType);
        info.setName(hostAddress);
        info.setTimeZone(port);
        info.setDescription(commandPath);
        store.saveNsdService(info);
    }
    
    public String checkModelName()
    {
        // Takes the text after the first "Galmerio" (8 characters), e.g. "Galmerio P5021" gives "
        // P5021" with its leading space; with no match indexOf returns -1, so the cut starts at
        // index 7.
        String model = serviceName.substring((serviceName.indexOf("Galmerio") +8), (serviceName.length()));

        // Returns null when a device with that model is already stored, otherwise the model text.
        if (MfpDeviceHandler.getInstance(context).hasDevice(model) == true)
        {
        	return null;
        }
        else
        {
        	return model;
        }
    }
}
