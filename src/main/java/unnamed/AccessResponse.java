package unnamed;

/**
 * The access check and clear-attribute response: status int at 0, 0 for done.
 */
public class AccessResponse extends Message
                   implements Message.MessagePayload
{
    public AccessResponse(byte[] data)
    {
        super(MessageCode.ACCESS_CHECK, data);
    }

    public int getStatusCode()
    {
        return getInt(0);
    }
}
