package unnamed;

/**
 * The module configure request. Layout: group, base and slot at 0 to 2, command byte at 4, token
 * byte at 5, argument count short at 6, text argument from 8 to the end.
 */
public class ConfigureRequest extends Message
                              implements Message.MessageRequest
{
    public ConfigureRequest(int[] address, byte command, byte token)
    {
        this(address, command, token, 0, "");
    }

    public ConfigureRequest(int[] address, byte command, byte token, int count, String text)
    {
        super(MessageCode.CONFIGURE, 8 + text.length());
        for (int i = 0; i < 3; i++)
            setByte(i, (byte)address[i]);
        setByte(4, command);
        setByte(5, token);
        setShort(6, count);
        setString(8, text, text.length());
        updateChecksum();
    }

    public ConfigureRequest(byte[] data)
    {
        super(MessageCode.CONFIGURE, data);
    }
}
