package unnamed;

/**
 * Ends a project download or upload. Layout: upload flag at 0, transfer type at 1, resume path
 * from 2 to the end.
 */
public class ProjectLoadCompleteRequest extends Message
                                        implements Message.MessageRequest
{
    public ProjectLoadCompleteRequest(boolean upload, int transferType, String path)
    {
        super(MessageCode.PROJECT_LOAD_COMPLETE, 2 + path.length());
        setByte(0, (byte)(upload ? 1 : 0));
        setByte(1, (byte)transferType);
        setString(2, path, path.length());
        updateChecksum();
    }

    public ProjectLoadCompleteRequest(byte[] data)
    {
        super(MessageCode.PROJECT_LOAD_COMPLETE, data);
    }

    public boolean isUpload()
    {
        return getByte(0) != 0;
    }
}
