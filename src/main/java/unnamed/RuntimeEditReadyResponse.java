/*
 * Wraps received bytes as a RUNTIME_EDIT_READY (0x15) response; it reads no fields from them.
 */
package unnamed;

/**
 * The <b>RuntimeEditReady</b> response message.
 */
public class RuntimeEditReadyResponse extends Message
                   implements Message.MessagePayload
{
    public RuntimeEditReadyResponse(byte[] data)
    {
        super(MessageCode.RUNTIME_EDIT_READY, data);
    }
}
