package com.galmerio.kfs.app;

import android.app.Application;

public class KFSApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}

}
