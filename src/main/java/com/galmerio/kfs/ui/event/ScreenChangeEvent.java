/*
 * Event naming which of three screens to show, together with a message string; both fields are set
 * only in the constructor.
 */
package com.galmerio.kfs.ui.event;

public class ScreenChangeEvent {

	public enum Screen {AGENT_REG, DEVICE_LIST, AGENT_SPLASH}

	private Screen screen;
	private String message;

	public ScreenChangeEvent(Screen screen, String message) {
		this.screen = screen;
		this.message = message;
	}

	public Screen getScreen() {
		return screen;
	}

}
