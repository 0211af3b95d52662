/*
 * Wraps received bytes as a RUNTIME_EDIT_AVAIL request; it builds no payload and reads no fields.
 */
package unnamed;

/**
 * The <b>RuntimeEditAvail</b> request message.
 */
public class RuntimeEditAvailRequest extends Message
                   implements Message.MessageRequest
{
    public RuntimeEditAvailRequest(byte[] data)
    {
        super(MessageCode.RUNTIME_EDIT_AVAIL, data);
    }
}
