package unnamed;

/**
 * The reset response: status int at 0, 0 for done.
 */
public class ResetResponse extends Message
                           implements Message.MessagePayload
{
    public ResetResponse(byte[] data)
    {
        super(MessageCode.RESET, data);
    }

    public int getStatus()
    {
        return getInt(0);
    }
}
