package unnamed;

/**
 * The status fetch request; it carries a value the device ignores.
 */
public class StatusFetchRequest extends Message
                                implements Message.MessageRequest
{
    public StatusFetchRequest(long value)
    {
        super(MessageCode.STATUS_FETCH, 8);
        setLong(0, value);
        updateChecksum();
    }

    public StatusFetchRequest(byte[] data)
    {
        super(MessageCode.STATUS_FETCH, data);
    }
}
