package unnamed;

/**
 * The progress response. Layout: state byte at 0 (0 done, 1 locked, 2 in progress), count int at
 * 4, index int at 8.
 */
public class ListDeviceResponse extends Message
                                implements Message.MessagePayload
{
    public ListDeviceResponse(byte[] data)
    {
        super(MessageCode.LIST_DEVICE, data);
    }

    public boolean isDone()
    {
        return getByte(0) == 0;
    }

    public boolean isLocked()
    {
        return getByte(0) == 1;
    }

    public boolean isInProgress()
    {
        return getByte(0) == 2;
    }

    public int getCount()
    {
        return getInt(4);
    }

    public int getIndex()
    {
        return getInt(8);
    }

    public boolean hasModules()
    {
        return getCount() > 0;
    }
}
