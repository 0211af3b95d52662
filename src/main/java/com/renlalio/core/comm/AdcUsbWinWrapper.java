package com.renlalio.core.comm;

import unnamed.AppLog;
import unnamed.UsbInterface;

/**
 * Utility class that wraps the Windows OS specific USB "borgpc" native library
 * and implements the generic UsbInterface API.
 */
public class AdcUsbWinWrapper extends UsbInterface
{
    /**
     * Loads the native library and creates the single instance. Any failure, including a missing
     * library, is only logged, so instance is not assigned here.
     */
    static
    {
        try
        {
            System.loadLibrary("borgpc");
            instance = new AdcUsbWinWrapper();
        }
        catch(java.lang.Throwable e) { AppLog.logException(e); }
    }

    /** Native entry points of the borgpc library. */
    private static native int usbIf_init( int[]rStruct);
    private static native int usbIf_open( int index);
    private static native int usbIf_close( int handle);
    private static native int usbIf_io(   int handle, int opcode, int addr, byte[] bitbuf, int reqsize, int timeout);

    private int ioTimeout = 10000;                                   // default timeout setting
    private int ipTimeout = 10000;

    private AdcUsbWinWrapper() {}                                    // private constructor enforces singleton pattern

    @Override public int init( int[] rStruct)                  { return usbIf_init(rStruct); }
    @Override public int open( int index)                      { return usbIf_open(index); }
    @Override public int close( int handle)                    { return usbIf_close(handle); }

    /**
     * Timeouts are held once per wrapper, not per handle, so the handle argument has no effect.
     * This call always returns 0.
     */
    @Override public int setTimeouts( int handle, int ioTimeout, int ipTimeout) { this.ioTimeout = ioTimeout; this.ipTimeout = ipTimeout; return 0; }
    /**
     * The whole buffer length is passed as the request size, so bitBuf must not be null.
     */
    @Override public int transfer( int handle, int opcode, int addr, byte[] bitBuf) { return usbIf_io(handle, opcode, addr, bitBuf, bitBuf.length, ioTimeout); }
}
