package unnamed;

/**
 * The firmware control response: action result int at 0 (0 done), module reset time int at 4.
 */
public class FirmwareControlResponse extends Message
                                     implements Message.MessagePayload
{
    public FirmwareControlResponse(byte[] data)
    {
        super(MessageCode.FIRMWARE_CONTROL, data);
    }

    public int getActionResult()
    {
        return getInt(0);
    }

    public int getModuleResetTime()
    {
        return getInt(4);
    }
}
