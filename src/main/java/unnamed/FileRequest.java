package unnamed;

/**
 * One file operation; the message code names it. Layout: handle int at 0, value int at 4 (file
 * size or chunk number), path length short at 8, the path, then the data.
 */
public class FileRequest extends Message
                         implements Message.MessageRequest
{
    public FileRequest(MessageCode operation, int handle, int value, String path, byte[] data)
    {
        super(operation, 10 + path.length() + data.length);
        setInt(0, handle);
        setInt(4, value);
        setShort(8, path.length());
        setString(10, path, path.length());
        setBytes(10 + path.length(), data);
        updateChecksum();
    }

    public FileRequest(byte[] data)
    {
        super(MessageCode.PROJECT_FILE_READY, data);
    }

    public int getHandle()
    {
        return getInt(0);
    }

    public int getValue()
    {
        return getInt(4);
    }

    public String getPath()
    {
        return getString(10, getShort(8));
    }

    public byte[] getFileData()
    {
        int start = 10 + getShort(8);
        return getBytes(start, getPayloadSize() - start);
    }
}
