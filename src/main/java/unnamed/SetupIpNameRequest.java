package unnamed;

/**
 * The <b>SetupIpName</b> request message.
 * 
 * @see MessageType
 */
public class SetupIpNameRequest extends Message
                                implements Message.MessageRequest
{
    /**
     * Shares SETUP_IP_NAME with the response. The raw data is kept without field parsing.
     */
    public SetupIpNameRequest(byte[] data)
    {
        super(MessageType.SETUP_IP_NAME, data);
    }
}
