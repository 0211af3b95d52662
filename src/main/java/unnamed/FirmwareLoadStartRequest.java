package unnamed;

/**
 * Prepares the CPU for a firmware download to one module. Layout: group, base and slot at 0 to 2,
 * transfer mode at 3, module id int at 4, the version of the image int at 8 (VersionId value, 0
 * when not known), user name from 12 to the end.
 */
public class FirmwareLoadStartRequest extends Message
                                      implements Message.MessageRequest
{
    public FirmwareLoadStartRequest(int[] address, int transferMode, int moduleId, int version, String userName)
    {
        super(MessageCode.FIRMWARE_LOAD_START, 12 + userName.length());
        for (int i = 0; i < 3; i++)
            setByte(i, (byte)address[i]);
        setByte(3, (byte)transferMode);
        setInt(4, moduleId);
        setInt(8, version);
        setString(12, userName, userName.length());
        updateChecksum();
    }

    public FirmwareLoadStartRequest(byte[] data)
    {
        super(MessageCode.FIRMWARE_LOAD_START, data);
    }
}
