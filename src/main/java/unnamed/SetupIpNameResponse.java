package unnamed;

/**
 * The <b>SetupIpName</b> response message.
 */
public class SetupIpNameResponse extends Message
                                 implements Message.MessagePayload
{
    /**
     * Constructs an instance from the specified raw message data.
     * 
     * @param data
     *            the raw data making up the message.
     */
    public SetupIpNameResponse(byte[] data)
    {
        // Shares SETUP_IP_NAME with the request. No accessors are defined; only the raw data is
        // held.
        super(MessageCode.SETUP_IP_NAME, data);
    }

}
