package unnamed;

/**
 * The CPU variable response: status int at 0, the variable data from 4 on.
 */
public class GetCpuVariableResponse extends Message
                                    implements Message.MessagePayload
{
    public GetCpuVariableResponse(byte[] data)
    {
        super(MessageCode.GET_CPU_VARIABLE, data);
    }

    public int getStatus()
    {
        return getInt(0);
    }

    public byte[] getValue()
    {
        return getBytes(4, getPayloadSize() - 4);
    }
}
