package unnamed;

/**
 * The session disconnect request; it has no payload.
 */
public class DisconnectRequest extends Message
                               implements Message.MessageRequest
{
    public DisconnectRequest()
    {
        super(MessageCode.DISCONNECT, 0);
    }

    public DisconnectRequest(byte[] data)
    {
        super(MessageCode.DISCONNECT, data);
    }
}
