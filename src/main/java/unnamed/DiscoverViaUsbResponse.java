/*
 * Wraps raw bytes as the USB discovery response; unlike DeviceRecord, it reads no fields.
 */
package unnamed;

/**
 * The <b>DiscoverViaUsb</b> response message.
 */
public class DiscoverViaUsbResponse extends Message
                   implements Message.MessagePayload
{
    public DiscoverViaUsbResponse(byte[] data)
    {
        super(MessageCode.DISCOVER_VIA_USB, data);
    }
}
