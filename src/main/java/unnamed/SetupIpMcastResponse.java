package unnamed;

/**
 * The <b>SetupIp</b> multicast response message. The response contains the controller's current network
 * parameters and Ethernet MAC address.
 */
public class SetupIpMcastResponse extends Message
                                  implements Message.MessagePayload
{
    /**
     * Constructs an instance from the specified raw message data.
     * 
     * @param data
     *            the raw message data.
     */
    public SetupIpMcastResponse(byte[] data)
    {
        // Layout: int id at 0; IPv4 address, mask and gateway at 4, 8 and 12 (4 bytes each); MAC
        // at 16 (6 bytes); DHCP mode at 22; status at 23. At least 24 bytes are needed.
        super(MessageCode.SETUP_IP_MCAST, data);
    }

    public int getAdcId()
    {
        return getInt(0);
    }

    public String getIpAddress()
    {
        return com.renlalio.data.ByteFormat.formatIp(getBytes(4, 4));
    }

    public String getSubnetMask()
    {
        return com.renlalio.data.ByteFormat.formatIp(getBytes(8, 4));
    }

    public String getGateway()
    {
        return com.renlalio.data.ByteFormat.formatIp(getBytes(12, 4));
    }

    public String getMacAddress()
    {
        return com.renlalio.data.ByteFormat.formatBytes(getBytes(16, 6), " ", 16);
    }

    public byte getDhcpMode()
    {
        return getByte(22);
    }

    public byte getConnStatus()
    {
        return getByte(23);
    }

    @Override
    public String toString()
    {
        // The id is shown as uppercase hex, e.g. 0x1A2B.
        return super.toString() + ", AdcId=0x" + Integer.toHexString(getAdcId()).toUpperCase() + ", IpAddr=" + getIpAddress() + ", subnetMask=" + getSubnetMask() + ", gateway="
                        + getGateway() + ", MacAddr=" + getMacAddress() + ", DhcpMode=" + getDhcpMode() + ", ConnStatus=" + getConnStatus();
    }

}
