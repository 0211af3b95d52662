package unnamed;

/**
 * The configure response: status int at 0, 0 for done.
 */
public class ConfigureResponse extends Message
                   implements Message.MessagePayload
{
    public ConfigureResponse(byte[] data)
    {
        super(MessageCode.CONFIGURE, data);
    }

    public int getStatusCode()
    {
        return getInt(0);
    }
}
