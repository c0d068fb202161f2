/*
 * Shows the counters of the currently selected device in a list whose header holds a last-updated
 * time and a status icon. Each time the fragment resumes, a background task finds the counters XML
 * file for the value returned by AppState.lastItem.getUserName() and parses it through
 * AccountingCounterParser. It then hands the resulting map back on the main thread, where entries
 * are filtered, wrapped in CounterItemListAdapter and shown. The parsed FieldGroup is kept in
 * counterReport so the header can show its date. The resumed flag gates taskEvent so that events
 * received while paused are ignored.
 */
package com.galmerio.kfs.ui.components;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.model.BugReport;
import com.galmerio.kfs.model.FieldGroup;
import com.galmerio.kfs.model.FieldSpec;
import com.galmerio.kfs.database.FileHandler;
import com.galmerio.kfs.database.MfpDeviceHandler;
import com.galmerio.kfs.device.DeviceInfo;
import com.galmerio.kfs.accounting.AccountingCounterParser;
import com.galmerio.kfs.ui.event.TaskEvent;
import com.galmerio.kfs.ui.event.TaskListener;
import com.galmerio.kfs.ui.screens.DeviceDetailsScreen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A fragment that displays counters for a MFP.
 */
public class DeviceCounterTabFragment extends Fragment implements TaskListener
{
    /**
     * Set true in onResume and false in onPause; taskEvent does nothing while it is false.
     */
    private boolean resumed;

    private ListView listView;

    private View headerView;

    private CounterItemListAdapter adapter;

    /**
     * Written by doInBackground and read in showCounters; AsyncTask runs onPostExecute only after
     * doInBackground returns, so the background write is visible on the main thread.
     */
    private boolean countersAvailable;

    /**
     * Report from the last successful parse; its name is read as the last-updated date, and a null
     * value makes updateLastUpdated hide the header.
     */
    private FieldGroup counterReport;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View deviceCounterLayout = inflater.inflate(R.layout.layout_device_counter, container, false);

        listView = (ListView) deviceCounterLayout.findViewById(R.id.listView);

        headerView = getActivity().getLayoutInflater().inflate(R.layout.layout_counter_header_last_updated, null);

        // The header is added here, before LoadCountersTask calls setAdapter, since older ListView
        // versions reject addHeaderView once an adapter is set; it takes list position 0.
        listView.addHeaderView(headerView);

        return deviceCounterLayout;
    }

    @Override
    public void onResume() 
    {
        super.onResume();

        resumed = true;

        //refresh the options menu on the main thread
        final Handler handler = new Handler(Looper.getMainLooper());
        // Posting defers the menu refresh to a later pass of the main looper instead of running it
        // inside onResume.
        handler.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                getActivity().supportInvalidateOptionsMenu();
            }
        });

        // A new task is created on every resume because an AsyncTask instance can be executed only
        // once, so each resume rereads the counter file.
        LoadCountersTask loadCountersTask = new LoadCountersTask();
        loadCountersTask.execute();
    }

    @Override
    public void onPause() 
    {
        super.onPause();

        resumed = false;
    }

    @Override
    public void taskEvent(TaskEvent event) 
    {
        int taskCode = event.getCode();
        String serial = event.getMessage();

        // Events that arrive while the fragment is paused are dropped, so getActivity() in the
        // cases below is reached only between onResume and onPause.
        if (resumed == true)
        {
            switch(taskCode)
            {
                case 32:
                    // The message is compared with the same value used to locate the counters
                    // file, so only events for the device on screen change the page; a null
                    // message is ignored.
                    if (serial != null && serial.equals(AppState.lastItem.getUserName())) 
                    {
                        // Switch to Device Counter Details tab
                        ((DeviceDetailsScreen) getActivity()).getViewPager().setCurrentItem(1);
                    }
                    break;
                case 19:
                    //refresh the options menu on the main thread
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // Same main-looper post as in onResume, so the menu refresh runs on the UI
                    // thread whichever thread delivered the event.
                    handler.post(new Runnable() 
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

    /**
     * Parse device counter data from an already-created file and keep the parsed report.
     * @param xmlInFile the already-created input file to be read
     * @param fileIn default parameter passed to the method instead of creating an empty FileInputStream in it
     * @param requiredCounterList the map returned when parsing does not produce one
     * @return Map<String, FieldSpec> a map of name:spec (k,v) pairs that will be iterated upon in the adapter to produce our listview data 
     */
    private Map<String, FieldSpec> parseCounters(File xmlInFile, FileInputStream fileIn, Map<String, FieldSpec> requiredCounterList) 
    {
        // Declared outside the try so the finally block can close it; it stays null if opening the
        // file fails.
        FileInputStream xmlIn = null;

        try 
        {
            xmlIn = new FileInputStream(xmlInFile);
            AccountingCounterParser counterParser = new AccountingCounterParser(getActivity());

            try 
            {
                // counterReport is assigned before the fields are read; if parse throws,
                // counterReport keeps its earlier value and the caller's map comes back unchanged.
                counterReport = counterParser.parse(xmlIn);
                requiredCounterList = counterReport.getFields();
            } 
            catch (XmlPullParserException e) 
            {
                e.printStackTrace();
            }
        } 
        catch (FileNotFoundException e) 
        {
            e.printStackTrace();
        } 
        catch (IOException e) 
        {
            e.printStackTrace();
        } 
        finally 
        {
            try 
            {
                if (xmlIn != null) 
                {
                    xmlIn.close();
                }
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
        // After any caught exception this is the map passed in, which LoadCountersTask creates
        // empty, so the list shows no counters instead of failing.
        return requiredCounterList;
    }

    private void updateLastUpdated() 
    {
        TextView lastUpdated = (TextView) headerView.findViewById(R.id.id_last_updated_value);

        if (counterReport != null)
        {
            String lastUpdatedString = counterReport.getName();
            // The report name is treated as a date string and reformatted through DeviceInfo for
            // display.
            Date lastUpdatedDate = DeviceInfo.parseDate(lastUpdatedString);
            lastUpdatedString = DeviceInfo.formatDate(lastUpdatedDate);

            lastUpdated.setText(lastUpdatedString);
        }
        else
        {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads and parses the counter file off the main thread, then fills the list on the main
     * thread in onPostExecute.
     */
    private class LoadCountersTask extends AsyncTask<Void, Void, Map<String, FieldSpec>> 
    {
        protected Map<String, FieldSpec> doInBackground(Void... streams) 
        {
            File requiredCounterFileIn = null;

            FileInputStream requiredCounterListIn = null;

            requiredCounterFileIn = FileHandler.existingFile(FileHandler.buildXmlPath(getActivity(), AppState.lastItem.getUserName(), "counters"));

            // LinkedHashMap keeps insertion order; this map is returned as is when there is no
            // file or parsing fails.
            Map<String, FieldSpec> requiredCounterList = new LinkedHashMap<String, FieldSpec>();

            //only parse when the counter file for the selected device exists
            String counterXmlFileName = FileHandler.buildXmlPath(getActivity(), AppState.lastItem.getUserName(), "counters");
            // This result decides both whether parsing happens and, later in showCounters, whether
            // the list is filled or hidden.
            countersAvailable = FileHandler.fileExists(counterXmlFileName);

            // With no file the empty map is returned and showCounters hides the list.
            if (countersAvailable != true)
            {
                return requiredCounterList;
            }
            else
            {
                return parseCounters(requiredCounterFileIn, requiredCounterListIn, requiredCounterList);
            }
        }

        protected void onPostExecute(Map<String, FieldSpec> serializedMap)
        {
            showCounters(serializedMap);
        }

        protected void showCounters(Map<String, FieldSpec> output)
        {
            super.onPostExecute(output);

            if (countersAvailable == true)
            {
                // Filtering happens before the adapter is built, so the adapter only sees counters
                // that survive removeEmptyCounters.
                removeEmptyCounters(output);

                adapter = new CounterItemListAdapter(getActivity(), output);

                // Both header updates change headerView, which was already attached to listView in
                // onCreateView.
                updateStatusIcon();

                updateLastUpdated();

                listView.setAdapter(adapter);
            }
            else
            {
                //no counter data for this device, hide the list
                listView.setVisibility(View.GONE);
            }
        }
    }

    private void updateStatusIcon()
    {
        MfpDeviceHandler deviceHandler = MfpDeviceHandler.getInstance(getActivity());

        // The same value used as the counter file key selects the stored device whose priority
        // decides the icon.
        BugReport theDevice = deviceHandler.getDeviceBySerial(AppState.lastItem.getUserName());

        ImageView statusIcon = (ImageView) headerView.findViewById(R.id.iv_counter_indicator);

        //Done icon on success, no icon for 701/404/0, error icon otherwise
        if (theDevice.getPriority() == 200)
        {
            statusIcon.setImageResource(R.drawable.ic_cloud_done_24dp);

            statusIcon.setVisibility(View.VISIBLE);
        }
        else if ((theDevice.getPriority() == 701)
                || (theDevice.getPriority() == 404)
                || (theDevice.getPriority() == 0))
        {
            statusIcon.setVisibility(View.GONE);
        }
        else 
        {
            // For example, a priority of 500 matches none of 200, 701, 404 or 0 and lands here,
            // showing the error icon.
            statusIcon.setImageResource(R.drawable.ic_error_24dp);

            statusIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes entries in place through the iterator, which avoids the
     * ConcurrentModificationException that removing through the map during iteration would raise.
     */
    private void removeEmptyCounters(Map<String, FieldSpec> requiredCounterList)
    {
        //remove required counters that are not editable, and optional counters whose
        //min, max and decimals are all unset (-1)
        Iterator<Map.Entry<String, FieldSpec>> i = requiredCounterList.entrySet().iterator();

        while(i.hasNext()) 
        {
            Map.Entry<String, FieldSpec> e = i.next();

            // For example, a required, non-editable counter is dropped, and a required, editable
            // one is always kept. An optional one with max 100 and min and decimals at -1 is also
            // kept, because not all three values are -1.
            if ((e.getValue().isRequired() == true) && (e.getValue().isEditable() == false))
            {
                i.remove();
            }
            else if ((e.getValue().isRequired() == false) 
                    && (e.getValue().getMinValue() == -1) 
                    && (e.getValue().getMaxValue() == -1) 
                    && (e.getValue().getDecimals() == -1))
            {
                i.remove();
            }
        }
    }
}
