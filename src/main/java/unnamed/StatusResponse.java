package unnamed;

/**
 * The disconnect response: result int at 0 (1 done, 2 connection held by another client).
 */
public class StatusResponse extends Message
                            implements Message.MessagePayload
{
    public StatusResponse(byte[] data)
    {
        super(MessageCode.DISCONNECT, data);
    }

    public int getResultCode()
    {
        return getInt(0);
    }
}
