/*
 * Builds the 12-byte connect request from three ints at offsets 0, 4 and 8, or wraps received
 * bytes; the getters read back the first two ints.
 */
package unnamed;

/**
 * The session connect request: keep-alive seconds, the tool version and an option.
 */
public class SessionConnectRequest extends Message
                             implements Message.MessageRequest
{
    public SessionConnectRequest(int tok, int handle, int opt)
    {
        super(MessageCode.CONNECT, 12);
        setInt(0, tok);
        setInt(4, handle);
        setInt(8, opt);
        // Comes after all three writes, as in the other request builders, so it runs on the
        // finished payload.
        updateChecksum();
    }

    public SessionConnectRequest(byte[] data)
    {
        super(MessageCode.CONNECT, data);
    }

    public int getToken()
    {
        return getInt(0);
    }

    public int getHandle()
    {
        return getInt(4);
    }
}
