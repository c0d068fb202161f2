package com.galmerio.kfs.client;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.ui.activities.RetrieveSnapshotsActivity;
import com.galmerio.kfs.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotWizardTest {

    private RetrieveSnapshotsActivity openWizard(String snapshotSettings) {
        Application app = FleetSession.start();
        AppPreferences.setKfsMultipleRetrievedSnapshot(app,
                "{\"devices\":[{\"deviceId\":\"D1\"}],\"snapshotSettings\":" + snapshotSettings + "}");
        return Robolectric.buildActivity(RetrieveSnapshotsActivity.class).setup().get();
    }

    private ViewPager openWizardAndPressNext(String snapshotSettings) {
        ViewGroup stepper = openWizard(snapshotSettings).findViewById(R.id.id_stepper_layout);
        View next = ((ViewGroup) stepper.getChildAt(1)).getChildAt(1);
        next.performClick();
        return (ViewPager) stepper.getChildAt(0);
    }

    @Test
    public void nextStaysOnSettingsStepWhileNoTypeIsChosen() {
        assertEquals(0, openWizardAndPressNext("[]").getCurrentItem());
    }

    @Test
    public void nextMovesOnOnceATypeIsChosen() {
        assertEquals(1, openWizardAndPressNext("[1]").getCurrentItem());
    }

    @Test
    public void anAttemptCountTooLongForANumberKeepsTheScheduleStep() {
        ViewPager pager = openWizardAndPressNext("[1]");
        ((TextView) pager.findViewById(R.id.input_edit_attempt)).setText("99999999999");
        ((ViewGroup) ((ViewGroup) pager.getParent()).getChildAt(1)).getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void eachStoredTypeIsTickedThoughTheStoredListHasAGap() {
        ListView types = openWizard("[1,6]").findViewById(R.id.id_lv_snapshot_settings);
        StringBuilder ticked = new StringBuilder();
        for (int i = 0; i < types.getAdapter().getCount(); i++) {
            View row = types.getAdapter().getView(i, null, types);
            if (row.findViewById(R.id.cb_snapshot_type) != null && ((CompoundButton) row.findViewById(R.id.cb_snapshot_type)).isChecked()) {
                ticked.append(((TextView) row.findViewById(R.id.tv_snapshot_type_label)).getText()).append(';');
            }
        }
        assertEquals("Status page;Event log;", ticked.toString());
    }
}
