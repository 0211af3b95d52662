package unnamed;

/**
 * The set-attribute response: status int at 0, 0 for done.
 */
public class SetAttrResponse extends Message
                   implements Message.MessagePayload
{
    public SetAttrResponse(byte[] data)
    {
        super(MessageCode.SET_ATTRIBUTE, data);
    }

    public int getStatusCode()
    {
        return getInt(0);
    }
}
