/*
 * Tracks process-wide, through one shared instance, whether a VPN connection is held; onConnected
 * sets the flag and logs, onDisconnected clears it.
 */
package com.renlalio.comm.service.internal;

import java.util.logging.Level;

import unnamed.AppLog;

/**
 * Keeps whether this program holds a VPN connection, and logs each change.
 */
public class VpnStatusMonitor
{
    private static final VpnStatusMonitor instance = new VpnStatusMonitor();

    private volatile boolean connected;

    public static VpnStatusMonitor getInstance()
    {
        return instance;
    }

    public void onConnected()
    {
        connected = true;
        AppLog.log(Level.INFO, "VPN connection requested");
    }

    public void onDisconnected()
    {
        // Logging only when the flag was set keeps a repeated disconnect from writing a second
        // line.
        if (connected)
            AppLog.log(Level.INFO, "VPN connection closed");
        connected = false;
    }
}
