package unnamed;

/**
 * The project load complete response: status int at 0.
 */
public class ProjectLoadCompleteResponse extends Message
                                         implements Message.MessagePayload
{
    public ProjectLoadCompleteResponse(byte[] data)
    {
        super(MessageCode.PROJECT_LOAD_COMPLETE, data);
    }

    public int getStatus()
    {
        return getInt(0);
    }
}
