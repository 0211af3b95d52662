package unnamed;

/**
 * Reads one block of a data group: group short at 0, block offset short at 2.
 */
public class BlockRequest extends Message
                          implements Message.MessageRequest
{
    public BlockRequest(short group, short offset)
    {
        super(MessageCode.READ_BLOCK, 4);
        setShort(0, group);
        setShort(2, offset);
        updateChecksum();
    }

    public BlockRequest(byte[] data)
    {
        super(MessageCode.READ_BLOCK, data);
    }
}
