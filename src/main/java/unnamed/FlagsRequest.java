package unnamed;

/**
 * Reads one flags item: the item byte at 0.
 */
public class FlagsRequest extends Message
                          implements Message.MessageRequest
{
    public FlagsRequest(byte item)
    {
        super(MessageCode.READ_FLAGS, 1);
        setByte(0, item);
        updateChecksum();
    }

    public FlagsRequest(byte[] data)
    {
        super(MessageCode.READ_FLAGS, data);
    }
}
