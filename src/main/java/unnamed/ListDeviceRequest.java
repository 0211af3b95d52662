package unnamed;

/**
 * Asks for the progress of a module operation: group, base and slot at 0 to 2.
 */
public class ListDeviceRequest extends Message
                               implements Message.MessageRequest
{
    public ListDeviceRequest(int[] address)
    {
        super(MessageCode.LIST_DEVICE, 3);
        for (int i = 0; i < 3; i++)
            setByte(i, (byte)address[i]);
        updateChecksum();
    }

    public ListDeviceRequest(byte[] data)
    {
        super(MessageCode.LIST_DEVICE, data);
    }
}
