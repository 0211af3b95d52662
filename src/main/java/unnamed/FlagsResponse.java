package unnamed;

/**
 * The flags response. Layout: status byte at 0, major and minor version bytes at 1 and 2, data
 * from 3 on.
 */
public class FlagsResponse extends Message
                           implements Message.MessagePayload
{
    public FlagsResponse(byte[] data)
    {
        super(MessageCode.READ_FLAGS, data);
    }

    public int getStatusCode()
    {
        return getByte(0);
    }

    public byte getVersionMajor()
    {
        return getByte(1);
    }

    public byte getVersionMinor()
    {
        return getByte(2);
    }

    public byte[] getPayload()
    {
        return getBytes(3, getPayloadSize() - 3);
    }
}
