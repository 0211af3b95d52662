/*
 * Builds the 29-byte SETUP_IP_MCAST payload that writes one port's addresses and DHCP flag, and
 * reads a received payload back as text. ByteFormat packs each address into bytes, and each getter
 * turns a fixed offset back into a string.
 */
package unnamed;

/**
 * Writes the IP settings of one port, addressed by MAC. Layout: IP, mask and gateway at 0, 4 and
 * 8, MAC at 12 (6 bytes), DHCP flag at 18, port at 19, index at 20, preferred and alternate DNS
 * at 21 and 25.
 */
public class WriteConfigRequest extends Message
                                implements Message.MessageRequest
{
    public WriteConfigRequest(String ip, String mask, String gateway, String mac, byte dhcp, String preferredDns,
                              String alternateDns, int slotNumber, int index)
    {
        // 29 bytes in all: the alternate DNS at 25 fills the last 4.
        super(MessageCode.SETUP_IP_MCAST, 29);
        setBytes(0, com.renlalio.data.ByteFormat.parseIp(ip));
        setBytes(4, com.renlalio.data.ByteFormat.parseIp(mask));
        setBytes(8, com.renlalio.data.ByteFormat.parseIp(gateway));
        setBytes(12, com.renlalio.data.ByteFormat.parseBytes(mac, 6));
        setByte(18, dhcp);
        // Slot and index are cast to a byte, so only their low 8 bits are sent; 260 goes out as 4.
        setByte(19, (byte)slotNumber);
        setByte(20, (byte)index);
        setBytes(21, com.renlalio.data.ByteFormat.parseIp(preferredDns));
        setBytes(25, com.renlalio.data.ByteFormat.parseIp(alternateDns));
        updateChecksum();
    }

    public WriteConfigRequest(byte[] data)
    {
        super(MessageCode.SETUP_IP_MCAST, data);
    }

    public String getIpAddress()
    {
        // Each address is read as the 4 bytes at its offset and formatted by ByteFormat.
        return com.renlalio.data.ByteFormat.formatIp(getBytes(0, 4));
    }

    public String getSubnetMask()
    {
        return com.renlalio.data.ByteFormat.formatIp(getBytes(4, 4));
    }

    public String getGateway()
    {
        return com.renlalio.data.ByteFormat.formatIp(getBytes(8, 4));
    }

    public String getMacAddress()
    {
        return com.renlalio.data.ByteFormat.formatBytes(getBytes(12, 6), " ", 16);
    }

    public boolean isDhcp()
    {
        return getByte(18) != 0;
    }

    public int getSlotNumber()
    {
        // The byte is widened with its sign, so a slot stored as 200 reads back as -56.
        return getByte(19);
    }

    public String getPreferredDns()
    {
        return com.renlalio.data.ByteFormat.formatIp(getBytes(21, 4));
    }

    public String getAlternateDns()
    {
        return com.renlalio.data.ByteFormat.formatIp(getBytes(25, 4));
    }
}
