package com.renlalio.comm.event.internal;

/**
 * Hears the status messages the VPN client service pushes, and the errors of their socket.
 */
public interface WebSocketMessageListener
{
    void messageReceived(AdcIxonStatusContainer status);

    void errorReceived(Throwable e);
}
