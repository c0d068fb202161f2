/*
 * Wraps an AppCompat activity's toolbar. setupToolbar finds the toolbar inside the toolbar layout
 * and installs it as the action bar without a title. setupSearchBar reuses that toolbar, adds a
 * back icon and finds the search progress bar, which setProgressVisible then shows or hides.
 */
package com.galmerio.kfs.app.state;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import com.galmerio.kfs.R;

public class ToolbarHelper
{
	private android.support.v7.app.AppCompatActivity activity;
	private Toolbar toolbar;
	private ProgressBar progressBar;
	private View toolbarLayout;

	
	
	/**
	 * Leaves activity null, so the setup methods need the constructor that takes an activity.
	 */
	public ToolbarHelper()
	{	
	}	//	ToolbarHelper.
	
	
	
	
	public ToolbarHelper(android.support.v7.app.AppCompatActivity act)
	{
		this.activity = act;
	}	//	ToolbarHelper.
	
	
	
	
	public void setupToolbar()
	{
		toolbarLayout = activity.findViewById(R.id.toolbar_layout_id);
		toolbar = (Toolbar) toolbarLayout.findViewById(R.id.toolbar);
	
		if (toolbar != null)
		{
			activity.setSupportActionBar(toolbar);
			
			toolbar.setBackgroundResource(R.color.primary);			
			activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
		}	
	}	//	setupToolbar.
	

	
	
	
	/**
	 * Must run after setupToolbar, because it reuses the toolbar field found there.
	 */
	public void setupSearchBar()
	{
		progressBar = (ProgressBar) activity.findViewById(R.id.progress_search);
		
		activity.setSupportActionBar(toolbar);
		
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
	}	//	setupSearchBar.
	
	
	
	
	/**
	 * Any value other than VISIBLE, including INVISIBLE, becomes GONE.
	 */
	public void setProgressVisible(int progressBarVisibility)
	{
		if (progressBarVisibility == View.VISIBLE)
		{
			progressBar.setVisibility(View.VISIBLE);
		}	
		else
		{	
			progressBar.setVisibility(View.GONE);
		}	
	}	//	setProgressVisible.
	
	
	
	
	public Toolbar getToolbar()
	{
		return toolbar;
	}	//	getToolbar.

}	//	class ToolbarHelper.
