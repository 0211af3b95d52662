package unnamed;

/**
 * The session connect response. Layout: result int at 0 (1 connected, 5 connected again,
 * 2 existing connection, 4 refused), then ints for firmware flags at 4, sub port at 8, network
 * kind at 12, firmware mode at 16, product id at 20, and the three version numbers at 24.
 */
public class SessionConnectResponse extends Message
                              implements Message.MessagePayload
{
    public SessionConnectResponse(byte[] data)
    {
        super(MessageCode.CONNECT, data);
    }

    public int getResultCode()
    {
        return getInt(0);
    }

    public int getFirmwareFlags()
    {
        return getInt(4);
    }

    public int getSubPort()
    {
        return getInt(8);
    }

    public int getNetworkKind()
    {
        return getInt(12);
    }

    public int getFirmwareMode()
    {
        return getInt(16);
    }

    public int getProductId()
    {
        return getInt(20);
    }

    public int[] getVersion()
    {
        return new int[] { getInt(24), getInt(28), getInt(32) };
    }
}
