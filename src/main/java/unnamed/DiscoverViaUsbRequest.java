/*
 * Wraps raw bytes as a USB discovery request; unlike DiscoverViaEnetRequest, it sets no group or
 * base.
 */
package unnamed;

/**
 * The <b>DiscoverViaUsb</b> request message.
 */
public class DiscoverViaUsbRequest extends Message
                   implements Message.MessageRequest
{
    public DiscoverViaUsbRequest(byte[] data)
    {
        super(MessageCode.DISCOVER_VIA_USB, data);
    }
}
