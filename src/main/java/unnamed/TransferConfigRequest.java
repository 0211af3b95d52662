package unnamed;

/**
 * The transfer configuration request. Layout: group byte at 0, base byte at 1, slots short at 2,
 * device id long at 4, port attribute count short at 12, the attributes as longs from 14 on.
 */
public class TransferConfigRequest extends Message
                                   implements Message.MessageRequest
{
    public TransferConfigRequest(byte group, byte base, short slots, long deviceId, long[] portAttributes)
    {
        super(MessageCode.TRANSFER_CONFIG, 14 + 8 * portAttributes.length);
        setByte(0, group);
        setByte(1, base);
        setShort(2, slots);
        setLong(4, deviceId);
        setShort(12, portAttributes.length);
        for (int i = 0; i < portAttributes.length; i++)
            setLong(14 + 8 * i, portAttributes[i]);
        updateChecksum();
    }

    public TransferConfigRequest(byte[] data)
    {
        super(MessageCode.TRANSFER_CONFIG, data);
    }
}
