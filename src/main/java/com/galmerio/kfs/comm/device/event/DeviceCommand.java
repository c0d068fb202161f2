/*
 * Carries the outcome of one device operation to a DeviceCommandListener: which operation ran, the
 * integer result it reported and an optional payload object.
 */
package com.galmerio.kfs.comm.device.event;

/**
 * type and resultCode are fixed at construction; only payload can be replaced afterwards. payload
 * is untyped, so readers cast it themselves.
 */
public class DeviceCommand {
	
	public static enum CommandType {
		GET_DEVICE_INFO,
		GET_CONN_AND_REG_STAT,
		SET_REGISTRATION_STATUS,
		REGISTER_DEVICE,
		GET_SNAPSHOT,
		SET_REMOTE_SERVICES_STATUS,
		START_FW_UPGRADE,
		SEND_FW_FILE,
		GET_MAINTENANCE_MODE_TEMPLATE,
		GET_FIRMWARE_UPGRADE_STATUS,
		GET_MAINTENANCE_MODE_ACTION_STATUS,
		GET_MAINTENANCE_MODE_SETTINGS,
		SET_MAINTENANCE_MODE_SETTINGS,
		RUN_MAINTENANCE_MODE_ACTION,
		GET_CONSUMABLES,
		GET_COUNTERS,
		GET_AGENT_INFO
	}
	
	private CommandType type;
	
	private int resultCode;
	
	private Object payload;
	
	/**
	 * No argument is checked; a null type or payload is stored as given, and the meaning of
	 * resultCode values is left to callers.
	 */
	public DeviceCommand(CommandType type, int resultCode, Object payload) {
		this.type = type;
		this.resultCode = resultCode;
		this.payload = payload;
	}
	
	public CommandType getType() {
		return this.type;
	}
	
	public int getResultCode() {
		return this.resultCode;
	}
	
	public void setPayload(Object payload) {
		this.payload = payload;
	}
	
	public Object getPayload() {
		return this.payload;
	}
}
