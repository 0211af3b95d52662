package unnamed;

/**
 * The device information request. Layout: group byte at 0, port byte at 1, base short at 2,
 * slot short at 4.
 */
public class DeviceInfoRequest extends Message
                               implements Message.MessageRequest
{
    public DeviceInfoRequest(byte group, short base, short slot, byte port)
    {
        super(MessageCode.DEVICE_INFO, 6);
        setByte(0, group);
        setByte(1, port);
        setShort(2, base);
        setShort(4, slot);
        updateChecksum();
    }

    public DeviceInfoRequest(byte[] data)
    {
        super(MessageCode.DEVICE_INFO, data);
    }
}
