package unnamed;

/**
 * The module restart response: status int at 0.
 */
public class SetModuleResponse extends Message
                               implements Message.MessagePayload
{
    public SetModuleResponse(byte[] data)
    {
        super(MessageCode.SET_MODULE, data);
    }

    public int getStatus()
    {
        return getInt(0);
    }
}
