package unnamed;

/**
 * The liveness request; it carries a value the device ignores.
 */
public class PingRequest extends Message
                         implements Message.MessageRequest
{
    public PingRequest(long value)
    {
        super(MessageCode.PING, 8);
        setLong(0, value);
        updateChecksum();
    }

    public PingRequest(byte[] data)
    {
        super(MessageCode.PING, data);
    }
}
