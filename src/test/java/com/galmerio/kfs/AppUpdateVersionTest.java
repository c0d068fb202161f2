package com.galmerio.kfs;

import static org.junit.Assert.assertEquals;

import com.galmerio.kfs.device.DeviceInfo;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J34: the app update picks the newest package version the server lists. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateVersionTest {

	@Test
	public void newestVersionComparesEachPartAsANumber() {
		Vector<String> versions = new Vector<>(Arrays.asList("1.9.9", "1.10.0", "1.10.0", "1.2.30"));
		assertEquals("1.10.0", DeviceInfo.getLatestVersion(versions));
	}
}
