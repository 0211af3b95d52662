package unnamed;

/**
 * The CPU mode response; its arrival confirms the switch.
 */
public class ModeResponse extends Message
                   implements Message.MessagePayload
{
    public ModeResponse(byte[] data)
    {
        super(MessageCode.SET_CPU_MODE, data);
    }
}
