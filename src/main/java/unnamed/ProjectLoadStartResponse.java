package unnamed;

/**
 * The project load start response. Layout: status int at 0, remote folder (32 bytes) at 4, local
 * folder from 36 to the end.
 */
public class ProjectLoadStartResponse extends Message
                                      implements Message.MessagePayload
{
    public ProjectLoadStartResponse(byte[] data)
    {
        super(MessageCode.PROJECT_LOAD_START, data);
    }

    public int getStatus()
    {
        return getInt(0);
    }

    public String getRemoteDir()
    {
        return getString(4, 32);
    }

    public String getLocalDir()
    {
        return getString(36, getPayloadSize() - 36);
    }
}
