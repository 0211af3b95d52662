package unnamed;

/**
 * Writes a value to a named variable. Layout: group, base and slot at 0 to 2, value int at 4,
 * variable number int at 8, variable name from 12 to the end.
 */
public class WriteRequest extends Message
                          implements Message.MessageRequest
{
    public WriteRequest(int[] address, int value, int number, String name)
    {
        super(MessageCode.WRITE_VALUE, 12 + name.length());
        for (int i = 0; i < 3; i++)
            setByte(i, (byte)address[i]);
        setInt(4, value);
        setInt(8, number);
        setString(12, name, name.length());
        updateChecksum();
    }

    public WriteRequest(byte[] data)
    {
        super(MessageCode.WRITE_VALUE, data);
    }
}
