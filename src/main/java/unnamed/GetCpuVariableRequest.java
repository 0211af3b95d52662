package unnamed;

/**
 * Reads CPU variables: count short at 0, then the variable ids as longs.
 */
public class GetCpuVariableRequest extends Message
                                   implements Message.MessageRequest
{
    public GetCpuVariableRequest(long[] ids)
    {
        super(MessageCode.GET_CPU_VARIABLE, 2 + 8 * ids.length);
        setShort(0, ids.length);
        for (int i = 0; i < ids.length; i++)
            setLong(2 + 8 * i, ids[i]);
        updateChecksum();
    }

    public GetCpuVariableRequest(byte[] data)
    {
        super(MessageCode.GET_CPU_VARIABLE, data);
    }
}
