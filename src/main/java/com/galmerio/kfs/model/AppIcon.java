package com.galmerio.kfs.model;

import android.graphics.drawable.Drawable;

public class AppIcon {
	
	private String name;
	private Drawable icon;
	
	public AppIcon(String name, Drawable icon) {
		super();
		this.name = name;
		this.icon = icon;
	}
	
	public String getName() {
		return name;
	}
	
	public Drawable getIcon() {
		return icon;
	}
}
