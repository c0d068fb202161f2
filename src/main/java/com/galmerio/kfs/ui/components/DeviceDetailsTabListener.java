package com.galmerio.kfs.ui.components;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * Shows one fragment per action bar tab, creating it on first selection and detaching and
 * reattaching it after that, so its state survives tab switches.
 */
public class DeviceDetailsTabListener<T extends Fragment> implements ActionBar.TabListener {
	private Fragment fragment;
	private final AppCompatActivity activity;
	private final String tag;
	private final Class<T> fragmentClass;

	/**
	 * @param activity  The host Activity, used to instantiate the fragment
	 * @param tag  The identifier tag for the fragment
	 * @param clz  The fragment's Class, used to instantiate the fragment
	 */
	public DeviceDetailsTabListener(AppCompatActivity activity, String tag, Class<T> clz) {
		this.activity = activity;
		this.tag = tag;
		this.fragmentClass = clz;

		// If a fragment for this tab already exists and is attached, detach it.
		fragment = this.activity.getSupportFragmentManager().findFragmentByTag(this.tag);
		// A fragment restored by the manager, for example after recreation, starts detached so it
		// appears only when its tab is selected.
		if (fragment != null && !fragment.isDetached()) {
			FragmentTransaction ft = this.activity.getSupportFragmentManager().beginTransaction();
			ft.detach(fragment);
			ft.commit();
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		FragmentTransaction ftt = activity.getSupportFragmentManager().beginTransaction();
		if (fragment == null) {
			// Instantiate the fragment and add it to the activity
			fragment = Fragment.instantiate(activity, fragmentClass.getName());
			ftt.add(android.R.id.content, fragment, tag);
		} else {
			// If it exists, simply attach it in order to show it.
			ftt.attach(fragment);
		}
		ftt.commit();
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Detach the fragment
		if (fragment != null) {
			// Uses the framework-provided transaction, which the caller commits.
			ft.detach(fragment);
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Nothing to do when the selected tab is selected again.
	}
}
