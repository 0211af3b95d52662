/*
 * Wraps received bytes as a RUNTIME_EDIT_READY request; it builds no payload and reads no fields.
 */
package unnamed;

/**
 * The <b>RuntimeEditReady</b> request message.
 */
public class RuntimeEditReadyRequest extends Message
                   implements Message.MessageRequest
{
    public RuntimeEditReadyRequest(byte[] data)
    {
        super(MessageCode.RUNTIME_EDIT_READY, data);
    }
}
