package unnamed;

/**
 * The CPU status request for one group and base.
 */
public class CpuStatusRequest extends Message
                              implements Message.MessageType
{
    public CpuStatusRequest(short group, short base)
    {
        super(MessageCode.GET_SYSTEM_STATUS, 4);
        setShort(0, group);
        setShort(2, base);
        updateChecksum();
    }

    public CpuStatusRequest(byte[] data)
    {
        super(MessageCode.GET_SYSTEM_STATUS, data);
    }
}
