package unnamed;

/**
 * The firmware control request. Layout: token int at 0, group, base and slot at 4 to 6, option
 * byte at 7 (1 activate, 2 reset).
 */
public class FirmwareControlRequest extends Message
                                    implements Message.MessageRequest
{
    public FirmwareControlRequest(int token, byte group, byte base, byte slot, byte option)
    {
        super(MessageCode.FIRMWARE_CONTROL, 8);
        setInt(0, token);
        setByte(4, group);
        setByte(5, base);
        setByte(6, slot);
        setByte(7, option);
        updateChecksum();
    }

    public FirmwareControlRequest(byte[] data)
    {
        super(MessageCode.FIRMWARE_CONTROL, data);
    }
}
