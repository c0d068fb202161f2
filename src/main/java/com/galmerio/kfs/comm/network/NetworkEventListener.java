/*
 * Callback that receives NetworkEvents, such as the write progress events HttpConnection raises.
 */
package com.galmerio.kfs.comm.network;

public interface NetworkEventListener
{
    public void netConnectionEvent(NetworkEvent event);
}
