package unnamed;

/**
 * The device information response. Layout: state byte at 0 (0 accepted, 11 busy), flags byte at
 * 1, length short at 2, offset short at 4, data from 6 on.
 */
public class DeviceInfoResponse extends Message
                                implements Message.MessagePayload
{
    public DeviceInfoResponse(byte[] data)
    {
        super(MessageCode.DEVICE_INFO, data);
    }

    public boolean isAccepted()
    {
        return getByte(0) == 0;
    }

    public boolean isBusy()
    {
        return getByte(0) == 11;
    }

    public byte getFlags()
    {
        return getByte(1);
    }

    public short getDataLength()
    {
        return (short)getShort(2);
    }

    public short getOffset()
    {
        return (short)getShort(4);
    }

    public byte[] getPayload()
    {
        return getBytes(6, getPayloadSize() - 6);
    }
}
