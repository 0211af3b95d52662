package unnamed;

/**
 * The API a native USB library implements; its wrapper class sets instance when the library
 * loads.
 */
public abstract class UsbInterface extends UsbContext
{
    public static UsbInterface instance;

    public abstract int init(int[] rStruct);

    public abstract int open(int index);

    public abstract int close(int handle);

    @Override
    public int listDevices(int[] channels)
    {
        return init(channels);
    }

    @Override
    public int openDevice(int index)
    {
        return open(index);
    }

    @Override
    public int closeDevice(int handle)
    {
        return close(handle);
    }
}
