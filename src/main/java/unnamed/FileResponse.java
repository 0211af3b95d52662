package unnamed;

/**
 * The answer to a file operation. Layout: status int at 0 (0 done), handle int at 4, value int
 * at 8 (file size or chunk number), data from 12 on.
 */
public class FileResponse extends Message
                          implements Message.MessagePayload
{
    public FileResponse(byte[] data)
    {
        super(MessageCode.PROJECT_FILE_READY, data);
    }

    public int getStatus()
    {
        return getInt(0);
    }

    public int getHandle()
    {
        return getInt(4);
    }

    public int getValue()
    {
        return getInt(8);
    }

    public byte[] getFileData()
    {
        return getBytes(12, getPayloadSize() - 12);
    }
}
