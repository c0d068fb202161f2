package com.galmerio.kfs;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every layout of the app inflates with the app's theme. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesInflateTest {
	@Test
	public void everyLayoutInflatesWithTheAppTheme() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(activity, R.style.AppTheme));
		List<String> failed = new ArrayList<>();
		for (String file : new File("src/main/res/layout").list()) {
			String name = file.replace(".xml", "");
			try {
				inflater.inflate(R.layout.class.getField(name).getInt(null), null);
			} catch (Exception | Error e) {
				failed.add(name + ": " + e);
			}
		}
		assertTrue(String.join("\n", failed), failed.isEmpty());
	}
}
