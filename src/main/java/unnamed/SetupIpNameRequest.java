package unnamed;

/**
 * The <b>SetupIpName</b> request message.
 * 
 * @see MessageCode
 */
public class SetupIpNameRequest extends Message
                                implements Message.MessageRequest
{
    /**
     * Shares SETUP_IP_NAME with the response. The raw data is kept without field parsing.
     */
    public SetupIpNameRequest(byte[] data)
    {
        super(MessageCode.SETUP_IP_NAME, data);
    }
}
