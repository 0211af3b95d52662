package unnamed;

/**
 * Starts a project download or upload. Layout: upload flag at 0, rate at 1, flags at 2, transfer
 * mode at 3, SRAM option at 4 (1 keeps retentive data), user name from 5 to the end.
 */
public class ProjectLoadStartRequest extends Message
                                     implements Message.MessageRequest
{
    public ProjectLoadStartRequest(boolean upload, int rate, int flags, int transferMode, int sramOption, String userName)
    {
        super(MessageCode.PROJECT_LOAD_START, 5 + userName.length());
        setByte(0, (byte)(upload ? 1 : 0));
        setByte(1, (byte)rate);
        setByte(2, (byte)flags);
        setByte(3, (byte)transferMode);
        setByte(4, (byte)sramOption);
        setString(5, userName, userName.length());
        updateChecksum();
    }

    public ProjectLoadStartRequest(byte[] data)
    {
        super(MessageCode.PROJECT_LOAD_START, data);
    }

    public boolean isUpload()
    {
        return getByte(0) != 0;
    }

    public int getSramOption()
    {
        return getByte(4);
    }
}
