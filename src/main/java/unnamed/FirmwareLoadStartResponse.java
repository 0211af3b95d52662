package unnamed;

/**
 * The firmware load start response. Layout: status int at 0 (0 ready), local folder flag int at 4
 * (above 0 when the files go to the local folder), remote folder (32 bytes) at 8, local folder
 * from 40 to the end.
 */
public class FirmwareLoadStartResponse extends Message
                                       implements Message.MessagePayload
{
    public FirmwareLoadStartResponse(byte[] data)
    {
        super(MessageCode.FIRMWARE_LOAD_START, data);
    }

    public int getStatus()
    {
        return getInt(0);
    }

    public int getLocalDirFlag()
    {
        return getInt(4);
    }

    public String getRemoteDir()
    {
        return getString(8, 32);
    }

    public String getLocalDir()
    {
        return getString(40, getPayloadSize() - 40);
    }
}
