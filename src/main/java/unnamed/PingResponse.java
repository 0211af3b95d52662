package unnamed;

/**
 * The ping response; its arrival shows the device is alive.
 */
public class PingResponse extends Message
                   implements Message.MessagePayload
{
    public PingResponse(byte[] data)
    {
        super(MessageCode.PING, data);
    }
}
