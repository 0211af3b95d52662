/*
 * Wraps received bytes as a RUNTIME_EDIT_AVAIL (0x14) response; it reads no fields from them.
 */
package unnamed;

/**
 * The <b>RuntimeEditAvail</b> response message.
 */
public class RuntimeEditAvailResponse extends Message
                   implements Message.MessagePayload
{
    public RuntimeEditAvailResponse(byte[] data)
    {
        super(MessageCode.RUNTIME_EDIT_AVAIL, data);
    }
}
