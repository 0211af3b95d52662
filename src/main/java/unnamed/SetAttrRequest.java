package unnamed;

/**
 * The set-attribute request. Layout: group, base and slot at 0 to 2, handle int at 4, reference text from
 * 8 to the end.
 */
public class SetAttrRequest extends Message
                   implements Message.MessageRequest
{
    public SetAttrRequest(int[] address, int handle, String ref)
    {
        super(MessageCode.SET_ATTRIBUTE, 8 + ref.length());
        for (int i = 0; i < 3; i++)
            setByte(i, (byte)address[i]);
        setInt(4, handle);
        setString(8, ref, ref.length());
        updateChecksum();
    }

    public SetAttrRequest(byte[] data)
    {
        super(MessageCode.SET_ATTRIBUTE, data);
    }
}
