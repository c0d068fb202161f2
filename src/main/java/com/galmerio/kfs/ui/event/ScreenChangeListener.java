/*
 * Callback that is handed a ScreenChangeEvent naming the screen to switch to.
 */
package com.galmerio.kfs.ui.event;

public interface ScreenChangeListener
{
    public void screenChangeEvent(ScreenChangeEvent screenChangeEvent);
}
