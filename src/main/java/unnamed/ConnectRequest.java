package unnamed;

/**
 * The record open request. Layout: group, base and slot at 0 to 2, objectNumber int at 4, reference text from
 * 8 to the end.
 */
public class ConnectRequest extends Message
                   implements Message.MessageRequest
{
    public ConnectRequest(int[] address, int objectNumber, String ref)
    {
        super(MessageCode.OPEN_RECORD, 8 + ref.length());
        for (int i = 0; i < 3; i++)
            setByte(i, (byte)address[i]);
        setInt(4, objectNumber);
        setString(8, ref, ref.length());
        updateChecksum();
    }

    public ConnectRequest(byte[] data)
    {
        super(MessageCode.OPEN_RECORD, data);
    }
}
