package unnamed;

/**
 * Writes a CPU variable, addressed by MAC: MAC at 0 (6 bytes), variable number at 6, text from 7
 * to the end. Variable 1 is the CPU name.
 */
public class WriteLabelRequest extends Message
                               implements Message.MessageRequest
{
    public WriteLabelRequest(String mac, byte variable, String text)
    {
        super(MessageCode.SET_CPU_VARIABLE, 7 + text.length());
        setBytes(0, com.renlalio.data.ByteFormat.parseBytes(mac, 6));
        setByte(6, variable);
        setString(7, text, text.length());
        updateChecksum();
    }

    public WriteLabelRequest(byte[] data)
    {
        super(MessageCode.SET_CPU_VARIABLE, data);
    }

    public String getMacAddress()
    {
        return com.renlalio.data.ByteFormat.formatBytes(getBytes(0, 6), " ", 16);
    }

    public byte getVariable()
    {
        return getByte(6);
    }

    public String getText()
    {
        return getString(7, getPayloadSize() - 7);
    }
}
