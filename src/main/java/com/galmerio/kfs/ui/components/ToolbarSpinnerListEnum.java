/*
 * Lists the toolbar spinner screens, each tied to a fixed spinner position read through
 * spinnerItemPosition.
 */
package com.galmerio.kfs.ui.components;

public enum ToolbarSpinnerListEnum
	{
	SCREEN_DEVICES(0),
	SCREEN_PHOTOS(1),
	SCREEN_TASKS(2),
	SCREEN_SETTING_FILES(3),
	SCREEN_FIRMWARE(4);

	private int position;

	ToolbarSpinnerListEnum(int val)
		{
		this.position = val;
		}

	public int spinnerItemPosition()
		{
		return position;
		}

	}
