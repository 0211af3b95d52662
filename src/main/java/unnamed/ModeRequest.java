package unnamed;

/**
 * The CPU mode request: byte 0 asks to enter the download mode, byte 1 to leave it.
 */
public class ModeRequest extends Message
                         implements Message.MessageRequest
{
    public ModeRequest(byte enterMode, byte exitMode)
    {
        super(MessageCode.SET_CPU_MODE, 2);
        setByte(0, enterMode);
        setByte(1, exitMode);
        updateChecksum();
    }

    public ModeRequest(byte[] data)
    {
        super(MessageCode.SET_CPU_MODE, data);
    }

    public byte getEnterMode()
    {
        return getByte(0);
    }

    public byte getExitMode()
    {
        return getByte(1);
    }
}
