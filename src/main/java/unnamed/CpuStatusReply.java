package unnamed;

/**
 * The CPU status response. Layout: status int at 0 (bit 31 set while the CPU is not ready),
 * system mode int at 4, event code int at 8, event modes int at 12 (bit 0x100 clear while the
 * switch is in STOP).
 */
public class CpuStatusReply extends Message
                            implements Message.MessagePayload
{
    public CpuStatusReply(byte[] data)
    {
        super(MessageCode.GET_SYSTEM_STATUS, data);
    }

    public int getCpuStatus()
    {
        return getInt(0);
    }

    public int getSystemMode()
    {
        return getInt(4);
    }

    public int getEventCode()
    {
        return getInt(8);
    }

    public int getEventModes()
    {
        return getInt(12);
    }
}
