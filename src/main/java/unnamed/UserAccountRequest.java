package unnamed;

/**
 * Asks for the CPU's user accounts: option 1 status, 2 the list, 3 the count, 4 the cache key.
 */
public class UserAccountRequest extends Message
                                implements Message.MessageRequest
{
    public UserAccountRequest(short option)
    {
        super(MessageCode.USER_ACCOUNTS, 2);
        setShort(0, option);
        updateChecksum();
    }

    public UserAccountRequest(byte[] data)
    {
        super(MessageCode.USER_ACCOUNTS, data);
    }

    public short getOption()
    {
        return (short)getShort(0);
    }
}
