package unnamed;

import java.io.InputStream;
import java.util.Properties;

/**
 * Communication defaults, read from the common/data/defaults.properties resource. A system
 * property of the same name overrides each value, e.g. -Ddiscovery.host.1=192.168.1.255.
 */
public class Defaults
{
    private static final Properties values = new Properties();

    static
    {
        try (InputStream in = Resources.openResource("common/data/defaults.properties"))
        {
            values.load(in);
        }
        catch (Exception e)
        {
            AppLog.logException(e);
        }
    }

    private static String get(String name)
    {
        return System.getProperty(name, values.getProperty(name));
    }

    private static int getInt(String name)
    {
        return Integer.parseInt(get(name).trim());
    }

    /** The UDP port of a CPU. */
    public static int getDefaultPort()
    {
        return getInt("cpu.port");
    }

    /** The discovery broadcast address with the given index. */
    public static String getHost(int index)
    {
        return get("discovery.host." + index);
    }

    public static int getPort(int index)
    {
        return getInt("discovery.port." + index);
    }

    /** Milliseconds to wait for each answer to a discovery broadcast. */
    public static int getDiscoveryTimeout()
    {
        return getInt("discovery.timeoutMs");
    }

    public static int getUdpPort()
    {
        return getInt("cpu.port");
    }

    public static String getUdpHost()
    {
        return get("udp.host");
    }

    public static int getUdpBufferSize()
    {
        return getInt("udp.bufferSize");
    }

    public static int getUsbReadTimeout()
    {
        return getInt("usb.readTimeout");
    }

    public static int getUsbWriteTimeout()
    {
        return getInt("usb.writeTimeout");
    }

    public static int getUsbInterface()
    {
        return getInt("usb.interface");
    }

    public static int getUsbEndpoint()
    {
        return getInt("usb.endpoint");
    }

    public static int getUsbPacketSize()
    {
        return getInt("usb.packetSize");
    }

    /** The USB answer timeout in seconds. */
    public static int getUsbTimeout()
    {
        return getInt("usb.timeout");
    }

    /** The bytes sent in one file chunk. */
    public static int getChunkSize()
    {
        return getInt("transfer.chunkSize");
    }

    /** Seconds to wait for the CPU's end-of-download event. */
    public static int defaultTimeoutSeconds()
    {
        return getInt("transfer.timeoutSeconds");
    }

    public static boolean defaultUseCache()
    {
        return Boolean.parseBoolean(get("transfer.useCache"));
    }

    public static boolean defaultVerifyFiles()
    {
        return Boolean.parseBoolean(get("transfer.verifyFiles"));
    }

    /** The address of the cloud API, which answers with the links to its services. */
    public static String getCloudUrl()
    {
        return get("cloud.url");
    }

    /** The address of the local VPN client service, which answers with the links to its services. */
    public static String getVpnClientUrl()
    {
        return get("vpn.client.url");
    }
}
