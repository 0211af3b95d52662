package unnamed;

/**
 * The SDT module control request message.
 */
public class ModuleControlRequest extends Message
                                  implements Message.MessageRequest
{
    public ModuleControlRequest(int[] header, byte[] payload)
    {
        // The message is sized to the payload length. The payload is copied at offset 0 before
        // updateChecksum.
        super(header, ModuleControlType.MODULE_CONTROL, payload.length);
        initPayload(payload);
    }

    public ModuleControlRequest(byte[] data)
    {
        super(ModuleControlType.MODULE_CONTROL, data);
    }

    private void initPayload(byte[] subPayload)
    {
        setBytes(0, subPayload);
        updateChecksum();
    }

}
