package com.galmerio.kfs.client.ui.adapter;

import android.support.v4.b.p;
import android.support.v4.b.u;
import android.support.v4.b.y;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter whose pages and titles are added in pairs, so position n gives the nth fragment
 * and its title.
 */
public class TitledPageAdapter extends y {

	private final List<p> fragments = new ArrayList<>();
	private final List<String> titles = new ArrayList<>();

	public TitledPageAdapter(u manager) {
		super(manager);
	}

	@Override
	public p getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	/**
	 * Pages must be added before the adapter is attached, or the pager must be told that the data
	 * changed.
	 */
	public void addPage(p fragment, String title) {
		fragments.add(fragment);
		titles.add(title);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles.get(position);
	}
}
