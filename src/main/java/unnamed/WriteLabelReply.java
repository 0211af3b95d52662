package unnamed;

/**
 * The CPU variable write response: status byte at 0 (1 written, 0 refused).
 */
public class WriteLabelReply extends Message
                             implements Message.MessagePayload
{
    public WriteLabelReply(byte[] data)
    {
        super(MessageCode.SET_CPU_VARIABLE, data);
    }

    public byte getLabelStatus()
    {
        return getByte(0);
    }
}
