/*
 * Carries a request id, status code, message and optional payload, and logs itself on
 * construction. A status of exactly 200 also extends the session through SessionHelper using
 * AppState.appContext, so just building a success event has that side effect.
 */
package com.galmerio.kfs.comm.network;

import com.galmerio.kfs.app.state.AppState;
import com.galmerio.kfs.app.state.SessionHelper;
import com.galmerio.kfs.log.AccessLogger;

public class NetworkEvent {

	private int requestId = 0;
	private int statusCode = 0;
	private String message = "";
	private Object data;

	public NetworkEvent(int requestId, int statusCode, String message, Object data) {
		this.requestId = requestId;
		this.statusCode = statusCode;
		// A null message is kept as the empty string, so getMessage never returns null.
		if (message != null) {
			this.message = message;
		}

		if (data == null) {
			this.data = data;
		} else if (data instanceof Integer) {
			this.data = (Integer) data;
		} else {
			this.data = data;
		}

		// Any other status logs errors. When data is an Integer it is logged in place of the
		// status, e.g. status 500 with data 42 logs "Event Result: 42".
		if (statusCode != 200) {
			if (data == null) {
				AccessLogger.getInstance().logServer("Event Result: " + statusCode, "ERROR: ");
			} else if (data instanceof Integer) {
				AccessLogger.getInstance().logServer("Event Result: " + data, "ERROR: ");
			} else {
				AccessLogger.getInstance().logServer("Event Result: " + statusCode, "ERROR: ");
			}
			AccessLogger.getInstance().logServer("Event Msg: " + message, "ERROR: ");
		} else {

			SessionHelper.extendSession(AppState.appContext);
			AccessLogger.getInstance().logServer("Event Result: " + statusCode, "DEBUG: ");
		}
	}

	public int getRequestId() {
		return requestId;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getMessage() {
		return message;
	}

	public Object getData() {
		return data;
	}

}
