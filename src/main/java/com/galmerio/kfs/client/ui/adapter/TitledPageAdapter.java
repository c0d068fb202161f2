/*
 * Supplies fragments and their tab titles to a ViewPager in the order they were added. addPage
 * appends to two lists together, so the fragment and the title at the same index always belong to
 * one page. Pages added after the pager is attached show only after notifyDataSetChanged.
 */
package com.galmerio.kfs.client.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class TitledPageAdapter extends FragmentPagerAdapter {

	/**
	 * Kept the same length as titles, since addPage is the only place either list grows.
	 */
	private final List<Fragment> fragments = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();

	public TitledPageAdapter(FragmentManager manager) {
		super(manager);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	public void addPage(Fragment fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Reads the title added with the fragment at the same index.
		return titles.get(position);
	}
}
