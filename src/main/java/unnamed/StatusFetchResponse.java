/*
 * Wraps the device's raw answer to a status fetch as a STATUS_FETCH message.
 */
package unnamed;

/**
 * The status fetch response.
 */
public class StatusFetchResponse extends Message
                   implements Message.MessagePayload
{
    public StatusFetchResponse(byte[] data)
    {
        super(MessageCode.STATUS_FETCH, data);
    }
}
