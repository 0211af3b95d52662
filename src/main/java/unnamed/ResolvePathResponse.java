package unnamed;

/**
 * The file lookup response: status int at 0 (0 found), resolved id int at 4.
 */
public class ResolvePathResponse extends Message
                                 implements Message.MessagePayload
{
    public ResolvePathResponse(byte[] data)
    {
        super(MessageCode.RESOLVE_PATH, data);
    }

    public int getStatus()
    {
        return getInt(0);
    }

    public int getResolvedId()
    {
        return getInt(4);
    }
}
