package unnamed;

/**
 * Looks up a file on the device: the path from 0 to the end.
 */
public class ResolvePathRequest extends Message
                                implements Message.MessageRequest
{
    public ResolvePathRequest(String path)
    {
        super(MessageCode.RESOLVE_PATH, path.length());
        setString(0, path, path.length());
        updateChecksum();
    }

    public ResolvePathRequest(byte[] data)
    {
        super(MessageCode.RESOLVE_PATH, data);
    }

    public String getPath()
    {
        return getString(0, getPayloadSize());
    }
}
