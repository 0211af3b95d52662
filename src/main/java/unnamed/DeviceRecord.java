package unnamed;

import com.renlalio.comm.data.AdcAgent;
import com.renlalio.data.ByteFormat;

import java.util.Arrays;
import java.util.Vector;

/**
 * The discovery response: one CPU and its ports. Layout: status, vendor id, revision, network
 * kind, profile index and link revision as ints at 0 to 20, version ints at 24, 28 and 32,
 * product name (32 bytes) at 36, display name (16) at 68, CPU model (16) at 84, part number (16)
 * at 100, network IP at 116, port count at 120, then per port 27 bytes: IP, mask, gateway, MAC
 * (6), flags, preferred and alternate DNS (0.0.0.0 gateway or DNS for none).
 */
public class DeviceRecord extends Message
                          implements Message.MessagePayload
{
    public static final int PORT_SIZE = 27;

    public DeviceRecord(byte[] data)
    {
        super(MessageCode.DISCOVER_VIA_ENET, data);
    }

    public int getStatus()
    {
        return getInt(0);
    }

    public int getVendorId()
    {
        return getInt(4);
    }

    public int getRevision()
    {
        return getInt(8);
    }

    public int getNetworkKind()
    {
        return getInt(12);
    }

    public int getProfileIndex()
    {
        return getInt(16);
    }

    public int getLinkRevision()
    {
        return getInt(20);
    }

    public int[] getVersion()
    {
        return new int[] { getInt(24), getInt(28), getInt(32) };
    }

    public String getProductName()
    {
        return getString(36, 32);
    }

    public String getDisplayName()
    {
        return getString(68, 16);
    }

    public String getCpuModel()
    {
        return getString(84, 16);
    }

    public String getPartNumber()
    {
        return getString(100, 16);
    }

    public String getNetworkIpAddress()
    {
        return ByteFormat.formatIp(getBytes(116, 4));
    }

    /**
     * The discovery answer names no cloud agent.
     */
    public AdcAgent getAgent()
    {
        return null;
    }

    /**
     * One row per port in the form ProjectLink.loadEntries reads: IP, mask, gateway, MAC, flags,
     * preferred DNS, alternate DNS.
     */
    public Vector<Vector<?>> getPortEntries()
    {
        Vector<Vector<?>> rows = new Vector<>();
        for (int i = 0, at = 121; i < getByte(120); i++, at += PORT_SIZE)
        {
            rows.add(new Vector<>(Arrays.asList(ByteFormat.formatIp(getBytes(at, 4)), ByteFormat.formatIp(getBytes(at + 4, 4)),
                getOptionalIp(at + 8), ByteFormat.formatBytes(getBytes(at + 12, 6), " ", 16),
                Integer.valueOf(getByte(at + 18) & 0xff), getOptionalIp(at + 19), getOptionalIp(at + 23))));
        }
        return rows;
    }

    /** A gateway or DNS address; 0.0.0.0 means none is set and gives "". */
    private String getOptionalIp(int offset)
    {
        String address = ByteFormat.formatIp(getBytes(offset, 4));
        return address.equals("0.0.0.0") ? "" : address;
    }
}
