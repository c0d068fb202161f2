package com.galmerio.kfs.client;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.galmerio.kfs.R;
import com.galmerio.kfs.client.ui.activities.RetrieveSnapshotsActivity;
import com.galmerio.kfs.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SnapshotWizardTest {

    private ViewPager openWizardAndPressNext(String snapshotSettings) {
        Application app = FleetSession.start();
        AppPreferences.setKfsMultipleRetrievedSnapshot(app,
                "{\"devices\":[{\"deviceId\":\"D1\"}],\"snapshotSettings\":" + snapshotSettings + "}");
        RetrieveSnapshotsActivity activity = Robolectric.buildActivity(RetrieveSnapshotsActivity.class).setup().get();
        ViewGroup stepper = activity.findViewById(R.id.id_stepper_layout);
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
}
