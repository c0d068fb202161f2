/*
 * Holds a pair of strings split by a colon, plus a label, an address, a timeout and a start time,
 * all kept as text. Setters check or convert their input and otherwise keep the previous value.
 */
package com.galmerio.kfs.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SeparatedPair implements Serializable {
	private static final long serialVersionUID = 2328192382077948499L;
	private String separator = ":";
	private String pair = "";
	private String label = "";
	private String address = "";
	private String timeoutMillis = String.valueOf(0);
	private String startTime = "";
	private String first = "";
	private String second = "";

	/**
	 * Does nothing unless both parts are non-null; setPair("a", "b") stores first as a, second as
	 * b and pair as "a:b".
	 */
	public void setPair(String first, String second) {
		if (first != null && second != null) {
			setFirst(first);
			setSecond(second);

			String keyValue = first + separator + second;
			pair = keyValue;
		}
	}

	/**
	 * Null, or text without the separator, leaves every field unchanged.
	 */
	public void parsePair(String data) {
		if (data != null && data.contains(separator)) {
			// The separator is used as a regular expression. Only the first two parts are kept, so
			// "a:b:c" keeps "a" and "b" while pair stays "a:b:c", and input ending in ":" keeps
			// an empty second value.
			String[] parts = data.split(separator, -1);
			setFirst(parts[0]);
			setSecond(parts[1]);
			pair = data;
		}
	}

	public String getPair() {
		return pair;
	}

	public void setFirst(String input) {
		first = input;
	}

	public String getFirst() {
		return first;
	}

	public void setSecond(String input) {
		second = input;
	}

	public String getSecond() {
		return second;
	}

	public void setLabel(String text) {
		if (text != null) {
			label = text;
		}
	}

	public String getLabel() {
		return label;
	}

	public void setAddress(String path) {
		if (path != null) {
			address = path;
		}
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Stores the text only if it parses as a long, so invalid input keeps the previous value,
	 * which is "0" at first.
	 */
	public void setTimeoutMillis(String millis) {
		if (millis != null) {
			try {
				Long.parseLong(millis);
				timeoutMillis = millis;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

	}

	public String getTimeoutMillis() {
		return timeoutMillis;
	}

	// Accepts epoch milliseconds or a "MM/dd/yyyy HH:mm" date
	public void setStartTime(String startTime) {
		if (startTime != null) {
			if (!startTime.isEmpty()) {
				try {
					Long.parseLong(startTime);

					this.startTime = startTime;
				} catch (NumberFormatException e) {
					// A date is stored as epoch milliseconds text, read in the default time zone.
					// Text in neither form keeps the previous value, and empty text clears it.
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm");
					Calendar startTimeCal = Calendar.getInstance();
					e.printStackTrace();
					try {
						startTimeCal.setTime(dateFormat.parse(startTime));
						this.startTime = String.valueOf(startTimeCal.getTimeInMillis());
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
				}
			} else {
				this.startTime = "";
			}
		}
	}

	public String getStartTime() {
		return startTime;
	}
}
