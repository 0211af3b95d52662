package unnamed;

/**
 * Resets the CPU; it has no payload.
 */
public class ResetRequest extends Message
                          implements Message.MessageRequest
{
    public ResetRequest()
    {
        super(MessageCode.RESET, 0);
    }

    public ResetRequest(byte[] data)
    {
        super(MessageCode.RESET, data);
    }
}
