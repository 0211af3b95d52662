package unnamed;

/**
 * Restarts the modules of one group: group, base and slot at 0 to 2.
 */
public class SetModuleRequest extends Message
                              implements Message.MessageRequest
{
    public SetModuleRequest(int[] address)
    {
        super(MessageCode.SET_MODULE, 3);
        for (int i = 0; i < 3; i++)
            setByte(i, (byte)address[i]);
        updateChecksum();
    }

    public SetModuleRequest(byte[] data)
    {
        super(MessageCode.SET_MODULE, data);
    }

    public int getGroup()
    {
        return getByte(0);
    }
}
