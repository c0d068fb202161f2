/*
 * Mutable holder for a device notification made of two integers, code and value, plus an untyped
 * data object that readers cast themselves.
 */
package com.galmerio.kfs.comm.device.event;

/**
 * A class that contains the device events
 */
public class DeviceEvent {
	
	private int code;
	private int value;
	private Object data;
	
	/**
	 * Leaves data null; code and value start at zero.
	 */
	public DeviceEvent() {
		this.code = 0;
		this.value = 0;
	}
	
	public DeviceEvent(int code, int value, Object data) {
		this.code = code;
		this.value = value;
		this.data = data;
	}
	
	public void setCode(int code) {
		this.code = code;
	}
	
	public void setValue(int value) {
		this.value = value;
	}
	
	public void setData(Object data) {
		this.data = data;
	}
	
	public int getCode() {
		return this.code;
	}
	
	public int getValue() {
		return this.value;
	}
	
	public Object getData() {
		return this.data;
	}
	
}
