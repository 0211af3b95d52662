package unnamed;

/**
 * The variable write response: status int at 0, value int at 4.
 */
public class WriteResponse extends Message
                           implements Message.MessagePayload
{
    public WriteResponse(byte[] data)
    {
        super(MessageCode.WRITE_VALUE, data);
    }

    public int getStatusCode()
    {
        return getInt(0);
    }

    public int getValue()
    {
        return getInt(4);
    }
}
