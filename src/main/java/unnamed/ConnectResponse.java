package unnamed;

/**
 * The record open response: status int at 0, handle int at 4, banner text from 8 to the end.
 */
public class ConnectResponse extends Message
                             implements Message.MessagePayload
{
    public ConnectResponse(byte[] data)
    {
        super(MessageCode.OPEN_RECORD, data);
    }

    public int getStatus()
    {
        return getInt(0);
    }

    public int getHandle()
    {
        return getInt(4);
    }

    public String getBannerText()
    {
        return getString(8, getPayloadSize() - 8);
    }
}
