package unnamed;

/**
 * The transfer configuration response. Layout: status int at 0, mode byte at 4, flags byte at 5,
 * count short at 6.
 */
public class TransferConfigResponse extends Message
                                    implements Message.MessagePayload
{
    public TransferConfigResponse(byte[] data)
    {
        super(MessageCode.TRANSFER_CONFIG, data);
    }

    public int getStatusCode()
    {
        return getInt(0);
    }

    public byte getMode()
    {
        return getByte(4);
    }

    public byte getFlags()
    {
        return getByte(5);
    }

    public short getCount()
    {
        return (short)getShort(6);
    }
}
