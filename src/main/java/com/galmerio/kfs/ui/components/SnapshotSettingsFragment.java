/*
 * Lets the user pick which snapshot page types to collect, plus a send-immediately option, and
 * writes the choice to SnapshotSettings. onCreate binds the checkboxes from the preference XML and
 * then fills them from the saved settings. The host calls saveSnapshotSetting to turn the checked
 * boxes into a list of type codes. Each page has a fixed code, a power of two from 1 to 128, and
 * loading and saving must use the same mapping.
 */
package com.galmerio.kfs.ui.components;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.galmerio.kfs.R;
import com.galmerio.kfs.database.SnapshotSettings;

import java.util.Vector;

public class SnapshotSettingsFragment extends PreferenceFragment {
    // Preferences
    private CheckBoxPreferenceWithLongTitle statusPage;
    private CheckBoxPreferenceWithLongTitle serviceStatusPage;
    private CheckBoxPreferenceWithLongTitle networkStatusPage;
    private CheckBoxPreferenceWithLongTitle maintenanceReport;
    private CheckBoxPreferenceWithLongTitle applicationStatusPage;
    private CheckBoxPreferenceWithLongTitle eventLog;
    private CheckBoxPreferenceWithLongTitle usbLog;
    private CheckBoxPreferenceWithLongTitle faxReport;
    private CheckBoxPreferenceWithLongTitle sendImmediately;

    private SnapshotSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindPreferences();
        applySavedSettings();
    }

    private void bindPreferences() {
        SharedPreferences defSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // clear() wipes every key in the app's default preferences, not just these checkboxes.
        // Values persisted in an earlier session therefore can't override the state set from
        // SnapshotSettings below.
        defSharedPreferences.edit().clear().commit();
        addPreferencesFromResource(R.xml.snapshot_settings);
        settings = SnapshotSettings.getInstance(getActivity());
        // Each cast needs the XML entry with that key to be a CheckBoxPreferenceWithLongTitle. A
        // missing key leaves the field null.
        statusPage = (CheckBoxPreferenceWithLongTitle) findPreference("statusPage");
        serviceStatusPage = (CheckBoxPreferenceWithLongTitle) findPreference("serviceStatusPage");
        networkStatusPage = (CheckBoxPreferenceWithLongTitle) findPreference("networkStatusPage");
        maintenanceReport = (CheckBoxPreferenceWithLongTitle) findPreference("maintenanceReport");
        applicationStatusPage = (CheckBoxPreferenceWithLongTitle) findPreference("applicationStatusPage");
        eventLog = (CheckBoxPreferenceWithLongTitle) findPreference("eventLog");
        usbLog = (CheckBoxPreferenceWithLongTitle) findPreference("usbLog");
        faxReport = (CheckBoxPreferenceWithLongTitle) findPreference("faxReport");
        sendImmediately = (CheckBoxPreferenceWithLongTitle) findPreference("sendImmediately");
    }

    private void applySavedSettings() {
        int[] pageList = settings.getSnapshotTypes();
        // When no types are saved, six pages start checked and the USB log and fax report start
        // unchecked.
        if (pageList.length <= 0) {
            statusPage.setChecked(true);
            serviceStatusPage.setChecked(true);
            networkStatusPage.setChecked(true);
            maintenanceReport.setChecked(true);
            applicationStatusPage.setChecked(true);
            eventLog.setChecked(true);
            usbLog.setChecked(false);
            faxReport.setChecked(false);
            sendImmediately.setChecked(settings.shouldSendImmediately());
        } else {
            // Only boxes whose codes are listed get checked, and unknown codes are skipped.
            // Example: a saved list of {1, 32} checks the status page and the event log.
            for (int i = 0; i < pageList.length; i++) {
                if (1 == pageList[i]) {
                    statusPage.setChecked(true);
                } else if (2 == pageList[i]) {
                    serviceStatusPage.setChecked(true);
                } else if (4 == pageList[i]) {
                    networkStatusPage.setChecked(true);
                } else if (8 == pageList[i]) {
                    maintenanceReport.setChecked(true);
                } else if (16 == pageList[i]) {
                    applicationStatusPage.setChecked(true);
                } else if (32 == pageList[i]) {
                    eventLog.setChecked(true);
                } else if (64 == pageList[i]) {
                    usbLog.setChecked(true);
                } else if (128 == pageList[i]) {
                    faxReport.setChecked(true);
                }
            }
            sendImmediately.setChecked(settings.shouldSendImmediately());
        }
    }

    /**
     * @return true if no target page selected.
     */

    public boolean saveSnapshotSetting() {
        // When no page is checked, nothing is saved, not even the send-immediately flag, and the
        // method returns true.
        boolean noTargetPage = false;

        // get pre-selected target page list
        boolean statPageFlag = statusPage.isChecked();
        boolean servStatPageFlag = serviceStatusPage.isChecked();
        boolean netStatPageFlag = networkStatusPage.isChecked();
        boolean maintReportFlag = maintenanceReport.isChecked();
        boolean appStatReportFlag = applicationStatusPage.isChecked();
        boolean eventLogFlag = eventLog.isChecked();
        boolean usbLogFlag = usbLog.isChecked();
        boolean faxFlag = faxReport.isChecked();
        boolean immdtFlag = sendImmediately.isChecked();
        
        Vector<Integer> typeTmp = new Vector<Integer>();

        // Codes go in a fixed ascending order no matter the click order. Example: status, network
        // and fax checked gives [1, 4, 128].
        if (statPageFlag) {
            typeTmp.add(1);
        }
        if (servStatPageFlag) {
            typeTmp.add(2);
        }
        if (netStatPageFlag) {
            typeTmp.add(4);
        }
        if (maintReportFlag) {
            typeTmp.add(8);
        }
        if (appStatReportFlag) {
            typeTmp.add(16);
        }
        if (eventLogFlag) {
            typeTmp.add(32);
        }
        if (usbLogFlag) {
            typeTmp.add(64);
        }
        if(faxFlag){
            typeTmp.add(128);
        }

        if (typeTmp.size() > 0) {
            int[] snapshotTypes = new int[typeTmp.size()];
            for (int index = 0; index < typeTmp.size(); index++) {
                snapshotTypes[index] = typeTmp.get(index).intValue();
            }
            settings.saveSettings(snapshotTypes, immdtFlag);
        } else {
            noTargetPage = true;
        }
        return noTargetPage;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
