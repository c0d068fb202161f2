/*
 * Shows one device's details in a tab. onCreateView reads the item held in AppState.lastItem and
 * setDeviceInfo parses its attachment as XML into firmware, address and color fields.
 * processDeviceConsumable then builds a ConsumableView filled from a saved consumables XML file,
 * and the parsed fields are copied into text views. Firmware types without a fixed field are
 * collected in a sorted map and added as rows whose views are looked up by resource name. The
 * static DeviceDetailsScreen.isDeviceColored flag is written during parsing and read when
 * consumables are applied, so parsing must come first.
 */
package com.galmerio.kfs.ui.components;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskListener;
import com.galmerio.kfs.ui.screens.DeviceDetailsScreen;
import com.galmerio.kfs.accounting.XmlElement;
import com.galmerio.kfs.accounting.XmlMessageCodec;
import com.galmerio.kfs.log.AccessLogger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Parsed values wait in instance fields between setDeviceInfo and the text view assignments in
 * onCreateView, so the fields hold data only after setDeviceInfo has run for the current item. As
 * a TaskListener it reacts to task events only while resumed.
 */
public class DeviceInfoTabFragment extends Fragment implements TaskListener
{
    private View rootView;
    private TextView hypasEmbeddedApiLabel;
    private TextView hypasEmbeddedApiValue;
    /**
     * Maps firmware type to version for each version_information entry that has no field of its
     * own; the TreeMap keeps rows in name order, and a repeated type keeps the last version read.
     */
    private Map<String, String> otherFirmwares = new TreeMap<String, String>();
    private String systemFirmware;
    private String engineFirmware;
    private String panelFirmware;
    private String fwPackageVersion;
    private String browserDataVersion;
    private String hypasEmbeddedApiVersion;
    /**
     * Holds the last ip_address read from an ipv4 element; it is carried forward to the next
     * network_interface_type element, which files it under one of the five fields below.
     */
    private String ipAddress;
    private String wiredIpAddress;
    private String wirelessIpAddress;
    private String optionWiredIpAddress;
    private String optionWirelessIpAddress;
    private String optionWifiIpAddress;
    private String networkInterfaceType;
    private String macAddress;
    /**
     * True between onResume and onPause; taskEvent ignores events while it is false.
     */
    private boolean isResumed;
    /**
     * Created in processDeviceConsumable; it stays null when there was no item, and
     * updateConsumableIndicator then does nothing.
     */
    private ConsumableView consumableView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.layout_device_information, container, false);
                    
        // These two views are looked up before setDeviceInfo runs because parsing a
        // hypas_embedded_api_version element makes them visible.
        hypasEmbeddedApiLabel = (TextView) rootView.findViewById(R.id.hypasEmbeddedAPI);
        hypasEmbeddedApiValue = (TextView) rootView.findViewById(R.id.hypasEmbeddedAPIValue);
        
        if(AppState.lastItem != null)
        {
            // getUserName also serves as the key for the device's consumables file and its stored
            // database record.
            TextView modelnamevalue = (TextView) rootView.findViewById(R.id.modelnamevalue);
            modelnamevalue.setText(AppState.lastItem.getOsVersion());
            TextView serialnumbervalue = (TextView) rootView.findViewById(R.id.serialnumbervalue);
            serialnumbervalue.setText(AppState.lastItem.getUserName());
            TextView hostnamevalue = (TextView) rootView.findViewById(R.id.hostnamevalue);
            hostnamevalue.setText(AppState.lastItem.getDeviceModel());

            // setDeviceInfo must run before processDeviceConsumable, since it sets
            // DeviceDetailsScreen.isDeviceColored, which the consumable view and its parsing read.
            setDeviceInfo();
            processDeviceConsumable();

            TextView ipAddressvalue = (TextView) rootView.findViewById(R.id.ipAddressValue);
            // Only the address filed under a WIRED interface is shown; it stays null if no
            // interface was reported as wired or no ipv4 address came before it.
            ipAddressvalue.setText(wiredIpAddress);
            TextView macaddressvalue = (TextView) rootView.findViewById(R.id.macaddressvalue);
            macaddressvalue.setText(macAddress);
            TextView fwPackageValue = (TextView) rootView.findViewById(R.id.fwPackageValue);
            fwPackageValue.setText(fwPackageVersion);
            TextView systemfirmwarevalue = (TextView) rootView.findViewById(R.id.systemfirmwarevalue);
            systemfirmwarevalue.setText(systemFirmware);
            TextView enginefirmwarevalue = (TextView) rootView.findViewById(R.id.enginefirmwarevalue);
            enginefirmwarevalue.setText(engineFirmware);
            TextView panelfirmwarevalue = (TextView) rootView.findViewById(R.id.panelfirmwarevalue);
            panelfirmwarevalue.setText(panelFirmware);
            TextView browserDataVersion = (TextView) rootView.findViewById(R.id.browserDataValue);
            browserDataVersion.setText(this.browserDataVersion);
            hypasEmbeddedApiValue.setText(hypasEmbeddedApiVersion);
    
            // Adds one row per collected extra firmware; each row is posted to the UI thread and
            // appended to otherFwsList.
            addOtherFirmwares();
        }
        else
        {
            // Without a selected item the activity is closed, but a ScrollView is still returned
            // below so the fragment has a view.
            getActivity().finish();
        }
        // The inflated layout is wrapped in a new ScrollView so long firmware lists can scroll;
        // the wrapper, not rootView, becomes the fragment's view.
        ScrollView sv = new ScrollView(getActivity());
        sv.addView(rootView);
        return sv;
    }
    
    /**
     * Walks the sorted map and adds a view only when both name and version are non-empty; null and
     * empty entries are logged and skipped.
     */
    private void addOtherFirmwares()
    {
        String firmwareName = new String();
        String firmwareVersion = new String();
        
        for(Map.Entry<String, String> item : otherFirmwares.entrySet())
        {         
            firmwareName = item.getKey();
            firmwareVersion = item.getValue();
            
            if(firmwareVersion == null || firmwareName == null)
            {
                AccessLogger.getInstance().logDevice("Problem getting FW name and value.", "ERROR: ");      
            }
            else if(!firmwareVersion.isEmpty() && !firmwareName.isEmpty())
            {
                addOtherFirmwareView(firmwareName, firmwareVersion);
            }
            else
            {
                AccessLogger.getInstance().logDevice("Empty FW name or value.", "ERROR: ");      
            }
        }
    }
    
    /**
     * Runs on the UI thread and inflates a fresh row with no parent on each call, so each firmware
     * gets its own copy of the row layout.
     */
    private void addOtherFirmwareView(final String name, final String firmwareVersion)
    {
        getActivity().runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                View fwsListView = getActivity().getLayoutInflater().inflate(R.layout.layout_device_info_otherfws_list, null);
                
                // The firmware name is used as the resource id of its label, with "_VAL" appended for its value
                int fwNameResId = 0;    
                int fwVersionResId = 0;
                // getIdentifier returns 0 when no id of that name exists, and the lookups below
                // then find no view, so unknown firmware types end in the log branch. A type named
                // X needs views with ids X and X_VAL in the row layout.
                fwNameResId = getActivity().getResources().getIdentifier(name, "id", getActivity().getPackageName());
                fwVersionResId = getActivity().getResources().getIdentifier(name + "_VAL", "id", getActivity().getPackageName());
                            
                TextView fwTextView = (TextView) fwsListView.findViewById(fwNameResId);
                TextView fwTextViewValue = (TextView) fwsListView.findViewById(fwVersionResId);
                
                // The matched label and value are made visible, and the row is appended only when
                // both views exist.
                if(fwTextView != null && fwTextViewValue != null)
                {
                    fwTextView.setVisibility(View.VISIBLE);
                    fwTextViewValue.setVisibility(View.VISIBLE);
                    fwTextViewValue.setText(firmwareVersion);
                    // otherFwsList is looked up in rootView when the row runs, so the row is
                    // dropped if that container is absent.
                    LinearLayout otherFws = (LinearLayout) rootView.findViewById(R.id.otherFwsList);    
                    
                    if(otherFws != null)
                    {
                        otherFws.addView(fwsListView);
                    }
                }
                else
                {             
                    AccessLogger.getInstance().logDevice("Not supported: " + name, "ERROR: ");  
                }
            }
        });
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
        isResumed = false;
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        isResumed = true;
        // The options menu refresh is posted to the main looper instead of being called directly,
        // so it runs after the current lifecycle callback returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() 
        {
            @Override
            public void run()
            {
                getActivity().supportInvalidateOptionsMenu();
            }
        });
        // Refreshes the consumable indicator each time the tab comes back, using the stored device
        // record.
        updateConsumableIndicator();
    }
    
    /**
     * Looks up the stored device by the current item's getUserName value and passes its
     * getFileSize value to the indicator; it is skipped when no ConsumableView was built.
     */
    private void updateConsumableIndicator()
    {
        if(consumableView != null)
        {
            MfpDeviceHandler deviceHandler = MfpDeviceHandler.getInstance(getActivity());        
            BugReport device = deviceHandler.getDeviceBySerial(AppState.lastItem.getUserName());
            consumableView.setViewConsumableIndicator(device.getFileSize());
        }
    }
    
    /**
     * Parses the item's attachment bytes as XML and walks the top-level elements, ignoring names
     * it does not handle. A repeated element overwrites the earlier value, except extra firmware
     * types, which accumulate in otherFirmwares.
     */
    public void setDeviceInfo()
    {
        BugReport device = AppState.lastItem;
    
        ByteArrayInputStream is = null;
        try
        {
            is = new ByteArrayInputStream(device.getAttachment());
            Vector<XmlElement> xmlConfigElements = XmlMessageCodec.parseXml(is);
            
            for(int k = 0; k < xmlConfigElements.size(); k++)
            {
                XmlElement el = xmlConfigElements.elementAt(k);
                
                // In a version_information element the first child's text names the firmware type
                // and the last child's text is its version; for example, children MAIN followed by
                // a version string set systemFirmware to that string.
                if(el.getName().equals("version_information"))
                {
                    Vector<XmlElement> versionInfoChildElements = el.getChildren();
                    XmlElement firstVersionInfoChildElement = versionInfoChildElements.firstElement();
                    String firmwareType = firstVersionInfoChildElement.getText();
        
                    if(firmwareType.equals("MAIN"))
                    {
                        systemFirmware = versionInfoChildElements.lastElement().getText();
                    }
                    else if(firmwareType.equals("ENGINE"))
                    {
                        engineFirmware = versionInfoChildElements.lastElement().getText();
                    }
                    else if(firmwareType.equals("PANEL"))
                    {
                        panelFirmware = versionInfoChildElements.lastElement().getText();
                    }
                    else if(firmwareType.equals("FW_PACKAGE"))
                    {
                        fwPackageVersion = versionInfoChildElements.lastElement().getText();
                    }
                    else if(firmwareType.equals("BROWSER_DATA"))
                    {
                        browserDataVersion = versionInfoChildElements.lastElement().getText();
                    }
                    else if(firmwareType.equals("FAX_FIRMWARE_PORT_2"))
                    {
                        // FAX_FIRMWARE_PORT_2 stores no version; it only sets the item's urgent
                        // flag.
                        device.setUrgent(true);
                    }
                    else if(!firmwareType.isEmpty())
                    {
                        // Any other non-empty type goes into otherFirmwares and later becomes a
                        // row in addOtherFirmwares; an empty type is dropped.
                        otherFirmwares.put(versionInfoChildElements.firstElement().getText(), versionInfoChildElements.lastElement().getText());
                    } 
                }
                else if(el.getName().equals("mac_address"))
                {
                    macAddress = el.getText();
                }
                else if(el.getName().equals("network_information"))
                {
                    Vector<XmlElement> networkInfoChildElements = el.getChildren(); 
                    
                    // The order of children matters here: an ipv4 element must come before the
                    // network_interface_type it belongs to, since the address is held in ipAddress
                    // until the type is read.
                    for(int k2 = 0; k2 < networkInfoChildElements.size(); k2++)
                    {
                        XmlElement el2 = networkInfoChildElements.elementAt(k2);
                                            
                        if(el2.getName().equals("ipv4"))
                        {
                            Vector<XmlElement> ipAddressElements = el2.getChildren();
                            
                            for(int k3 = 0; k3 < ipAddressElements.size(); k3++)
                            {
                                XmlElement el3 = ipAddressElements.elementAt(k3);
                                
                                // Only the first ip_address in an ipv4 element is kept.
                                if(el3.getName().equals("ip_address"))
                                {
                                    ipAddress = el3.getText();
                                    break;
                                }
                            }
                        }
                        else if(el2.getName().equals("network_interface_type"))
                        {
                            networkInterfaceType = el2.getText();
    
                            // With no address read yet, the interface type is recorded but nothing
                            // is filed. Matching ignores case, so wired and WIRED go to the same
                            // field, and an unknown type files nothing.
                            if(ipAddress != null && !ipAddress.isEmpty())
                            {
                                if(networkInterfaceType.equalsIgnoreCase("WIRED"))
                                {
                                    wiredIpAddress = ipAddress;
                                }
                                else if(networkInterfaceType.equalsIgnoreCase("WIRELESS"))
                                {
                                    wirelessIpAddress = ipAddress;
                                }
                                else if(networkInterfaceType.equalsIgnoreCase("OPTION_WIRED"))
                                {
                                    optionWiredIpAddress = ipAddress;
                                }
                                else if(networkInterfaceType.equalsIgnoreCase("OPTION_WIRELESS"))
                                {
                                    optionWirelessIpAddress = ipAddress;
                                }
                                else if(networkInterfaceType.equalsIgnoreCase("OPTION_WIFI"))
                                {
                                    optionWifiIpAddress = ipAddress;
                                }
                            }
                        } 
                    }
                }
                else if(el.getName().equals("hypas_embedded_api_version"))
                {
                    // The label and value are made visible only when the device reports this
                    // element.
                    hypasEmbeddedApiLabel.setVisibility(View.VISIBLE);
                    hypasEmbeddedApiValue.setVisibility(View.VISIBLE);
                    hypasEmbeddedApiVersion = el.getText();
                }
                else if(el.getName().equals("color"))
                {
                    // Only the exact text ON counts as color; any other value, including lowercase
                    // on, clears the shared flag.
                    if(el.getText().equals("ON"))
                    {
                        DeviceDetailsScreen.isDeviceColored = true;
                    }
                    else
                    {
                        DeviceDetailsScreen.isDeviceColored = false;
                    }
                } 
            }            
        }
        finally
        {
            // The stream is closed in finally whether or not parsing throws.
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        } 
    }
    
    /**
     * Builds the consumable view over rootView, sets it up for color or monochrome from the flag
     * parsed earlier, then fills it from the saved file.
     */
    public void processDeviceConsumable()
    {
        consumableView = new ConsumableView(getActivity(), rootView);
        consumableView.setConsumableViews();
        consumableView.setViewDeviceColored(DeviceDetailsScreen.isDeviceColored);
        loadConsumables();
    }
    
    private void loadConsumables()
    {
        // The consumables file is found from the item's getUserName value and the name
        // consumables.
        String path = FileHandler.buildXmlPath(getActivity(), AppState.lastItem.getUserName(), "consumables");
        if(FileHandler.fileExists(path))
        {
            try
            {
                // If opening the file throws FileNotFoundException after the exists check, the
                // exception is printed and the view is left unfilled.
                Vector<XmlElement> xmlConfigElements = XmlMessageCodec.parseXml(new FileInputStream(FileHandler.existingFile(path)));
                if(xmlConfigElements != null)
                {
                    applyConsumableData(xmlConfigElements);
                }
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // With no saved file nothing is parsed, and setViewVisibility(true) is the only call
            // made on the view here.
            consumableView.setViewVisibility(true);
        }
    }
    
    /**
     * toner_information blocks set the name, level and serial number for each container, and time
     * elements set the time tag.
     */
    private void applyConsumableData(Vector<XmlElement> xmlConfigElements)
    {
        for(int k = 0; k < xmlConfigElements.size(); k++)
        {
            XmlElement infoElement = xmlConfigElements.elementAt(k);
    
            if(infoElement.getName().equals("toner_information"))
            {
                String containerName = "";
                boolean isNoRfid = false;
                Vector<XmlElement> childElements = infoElement.getChildren();
                
                // Children are read in order, and name and status are applied only after an
                // earlier type child has set containerName, so type must come first. A type text
                // that matches no container leaves the name empty, and that block's name and
                // status are skipped.
                for(int k1 = 0; k1 < childElements.size(); k1++)
                {
                    XmlElement childElement = childElements.elementAt(k1);
                    
                    if(childElement.getName().equals("type"))
                    {
                        containerName = getContainerName(childElement);
                    }
                    else if(childElement.getName().equals("name") && !containerName.isEmpty())
                    {
                        consumableView.setContainerViewTonerName(containerName, childElement.getText());
                        
                        // An empty name marks the toner as having no name, so a later rfid
                        // toner_name child replaces it.
                        if(childElement.getText().isEmpty())
                        {
                            isNoRfid = true;
                        }
                    }
                    else if(childElement.getName().equals("status") && !containerName.isEmpty())
                    {
                        Vector<XmlElement> tonerStatusElements = childElement.getChildren();
                        
                        // Only the first status child is checked, and only if it is named level.
                        if(tonerStatusElements.size() > 0)
                        {
                            XmlElement tonerLevelElement = tonerStatusElements.elementAt(0);
                        
                            if(tonerLevelElement.getName().equals("level"))
                            {
                                consumableView.setTonerLevel(containerName, tonerLevelElement.getText());
                            }
                        }
                    }
                    else if(childElement.getName().equals("rfid_information"))
                    {
                        Vector<XmlElement> rfidInfoElements = childElement.getChildren();
                            
                        for(int k2 = 0; k2 < rfidInfoElements.size(); k2++)
                        {
                            XmlElement rfidInfoElement = rfidInfoElements.elementAt(k2);
                            
                            if(rfidInfoElement.getName().equals("toner_name") && !containerName.isEmpty() && isNoRfid)
                            {
                                consumableView.setContainerViewTonerName(containerName, rfidInfoElement.getText());
                            }
                            else if(rfidInfoElement.getName().equals("serial_number"))
                            {
                                consumableView.setContainerViewSerialNumber(containerName, rfidInfoElement.getText());
                                
                            }
                        }
                    }
                }
                
                // On a monochrome device the loop stops after the first toner_information block,
                // so later blocks and any time element after it are not read.
                if(!DeviceDetailsScreen.isDeviceColored)
                {
                    break;
                }
            }
            else if(infoElement.getName().equals("time"))
            {
                consumableView.setTimeTagView(infoElement.getText());
            }
        }
    }
    
    /**
     * Maps the type text to one of four container keys by substring, testing black, cyan, magenta
     * and yellow in that order; for example, TONER_CONTAINER_CYAN gives CONTAINER_CYAN. Text
     * matching none returns an empty string, which the caller treats as no container.
     */
    private String getContainerName(XmlElement tonerTypeElement)
    {
        String containerName = "";
                            
        if(tonerTypeElement.getText().contains("CONTAINER_BLACK"))
        {
            containerName = "CONTAINER_BLACK";
        }
        else if(tonerTypeElement.getText().contains("CONTAINER_CYAN"))
        {
            containerName = "CONTAINER_CYAN";
        }
        else if(tonerTypeElement.getText().contains("CONTAINER_MAGENTA"))
        {
            containerName = "CONTAINER_MAGENTA";
        }
        else if(tonerTypeElement.getText().contains("CONTAINER_YELLOW"))
        {
            containerName = "CONTAINER_YELLOW";
        }
        return containerName;
    }
    
    /**
     * Events are handled only while resumed. Code 32 switches the pager to page index 1 when the
     * message equals the current item's getUserName value, code 19 posts an options menu refresh
     * to the main thread, and other codes are ignored.
     */
    @Override
    public void taskEvent(TaskEvent ev) 
    {
        int code = ev.getCode();
        String message = ev.getMessage();
        
        if(isResumed)
        {
            switch(code)
            {
                case 32: 
                {
                    if(message != null && message.equals(AppState.lastItem.getUserName()))
                    {
            	        // The cast requires the hosting activity to be a DeviceDetailsScreen.
            	        DeviceDetailsScreen parent = (DeviceDetailsScreen) getActivity();
            	        parent.getViewPager().setCurrentItem(1);
                    }
            	    break;
                }
                case 19:
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable() 
                    {
                        @Override
                        public void run()
                        {
                            getActivity().supportInvalidateOptionsMenu();
            		    }
                    });
            	    break;
                }
            }
        }
    }
}
