/*
 * Lets a checkbox preference title wrap onto several lines and, when the locale is Japanese, swaps
 * four known titles for hard-coded versions with a line break at a fixed point. The work happens
 * at bind time: onBindView turns off single-line mode, then posts a check that runs after layout
 * and calls setTitle only when the shown title takes more than one line.
 */
package com.galmerio.kfs.ui.components;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galmerio.kfs.R;

import java.util.Locale;

public class CheckBoxPreferenceWithLongTitle extends CheckBoxPreference {

	/**
	 * Kept from the constructor because onBindView reads the locale and the string resources
	 * through it.
	 */
	Context context;
	
	public CheckBoxPreferenceWithLongTitle(Context context) {
		super(context);
		this.context = context;
	}

	public CheckBoxPreferenceWithLongTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CheckBoxPreferenceWithLongTitle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final TextView titleView = (TextView) view.findViewById(android.R.id.title);
        titleView.setSingleLine(false);
        
        Locale locale = context.getResources().getConfiguration().locale;
        // Matches only locales equal to Locale.JAPANESE or Locale.JAPAN, so any other locale keeps
        // the plain wrapped title.
        if(locale != null && (locale.equals(Locale.JAPANESE) || locale.equals(Locale.JAPAN))){
	        // Posted so it runs after the view has been laid out, since before layout getLineCount
	        // does not yet reflect the wrapped text.
	        titleView.post(new Runnable() {
	            @Override
	            public void run() {
	                int lines = titleView.getLineCount();
	
	                if (lines > 1)
	                {
	                	// Each branch compares the shown text with a string resource, so a title
	                	// that does not exactly equal one of the four keeps its own wrapping.
	                	String title = titleView.getText().toString();
	                	String lineSeparator = System.getProperty("line.separator");
	                	
	                    if(title.equals(context.getResources().getString(R.string.SNAPSHOT_SETTINGS_APPLICATION_STATUS_PAGE)))
	                	{
	                        setTitle("アプリケーション" + lineSeparator + "のステータスページ");
	                	}
	                    else if(title.equals(context.getResources().getString(R.string.SNAPSHOT_SETTINGS_NETWORK_STATUS_PAGE)))
	                    {
	                    	setTitle("ネットワーク" + lineSeparator + "のステータスページ");
	                    }
	                    else if(title.equals(context.getResources().getString(R.string.SNAPSHOT_SETTINGS_SERVICE_STATUS_PAGE)))
	                    {
	                    	setTitle("サービス" + lineSeparator + "ステータスページ");
	                    }
	                    else if(title.equals(context.getResources().getString(R.string.SNAPSHOT_SETTINGS_MAINTENANCE_REPORT)))
	                    {
	                    	setTitle("メンテナンス" + lineSeparator + "レポート");
	                    }
	                }
	            }
	        });
        }
    }
}
