package unnamed;

/**
 * Access to the USB devices. The native library sets the instance when it loads; without it
 * there is no USB access and getInstance gives null.
 */
public abstract class UsbContext
{
    public static UsbContext getInstance()
    {
        return UsbInterface.instance;
    }

    /**
     * Fills channels with one word per device (bits 0-7 the interface, bit 8 set for USB 1.1,
     * bits 16-31 a service id) and returns their number.
     */
    public abstract int listDevices(int[] channels);

    /** Returns a negative value when the device cannot be opened. */
    public abstract int openDevice(int index);

    public abstract int closeDevice(int handle);

    public abstract int setTimeouts(int handle, int readTimeout, int writeTimeout);

    /**
     * Sends the first length bytes of buffer to the device and puts its answer in buffer.
     * Returns the answer's length, or 0 or less when none came.
     */
    public abstract int transfer(int handle, int endpoint, int length, byte[] buffer);
}
