package unnamed;

/**
 * One block of a data group. Layout: data flag byte at 0, more-blocks flag byte at 1, next index
 * short at 2, block data from 4 on.
 */
public class BlockResponse extends Message
                           implements Message.MessagePayload
{
    public BlockResponse(byte[] data)
    {
        super(MessageCode.READ_BLOCK, data);
    }

    public boolean hasData()
    {
        return getByte(0) != 0;
    }

    public boolean hasNext()
    {
        return getByte(1) != 0;
    }

    public int getNextIndex()
    {
        return getShort(2);
    }

    public byte[] getBlock()
    {
        return getBytes(4, getPayloadSize() - 4);
    }
}
