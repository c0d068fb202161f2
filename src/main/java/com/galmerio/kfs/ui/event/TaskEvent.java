package com.galmerio.kfs.ui.event;

/**
 * Immutable pair of a code and a message; the message may be null.
 */
public class TaskEvent {

	/** The code. */
	private int code;

	/** The message. */
	private String message;

	/**
	 * Instantiates a new task event.
	 * 
	 * @param code
	 *            the code
	 * @param message
	 *            the message
	 */
	public TaskEvent(int code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * Gets the code.
	 * 
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Gets the message.
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}
}
