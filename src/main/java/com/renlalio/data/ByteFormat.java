package com.renlalio.data;

/**
 * Text forms of addresses and raw bytes.
 */
public class ByteFormat
{
    /**
     * Formats four bytes as a dotted IPv4 address, e.g. 192.168.1.10.
     */
    public static String formatIp(byte[] address)
    {
        return (address[0] & 0xff) + "." + (address[1] & 0xff) + "." + (address[2] & 0xff) + "." + (address[3] & 0xff);
    }

    /**
     * Formats bytes as two-digit upper-case hex values joined by the separator, with a line break
     * after every perLine values, e.g. "00 60 7A 01 02 03".
     */
    public static String formatBytes(byte[] data, String separator, int perLine)
    {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < data.length; i++)
        {
            if (i > 0)
                out.append(i % perLine == 0 ? "\n" : separator);
            out.append(String.format("%02X", data[i] & 0xff));
        }
        return out.toString();
    }

    /**
     * Reads a dotted IPv4 address; an empty or malformed text gives 0.0.0.0.
     */
    public static byte[] parseIp(String address)
    {
        byte[] out = new byte[4];
        String[] parts = address == null ? new String[0] : address.trim().split("\\.");
        if (parts.length == 4)
        {
            try
            {
                for (int i = 0; i < 4; i++)
                    out[i] = (byte)Integer.parseInt(parts[i]);
            }
            catch (NumberFormatException e)
            {
                return new byte[4];
            }
        }
        return out;
    }

    /**
     * Reads length bytes written as hex pairs, such as a MAC address "00 60 7A 01 02 03" or
     * "00:60:7A:01:02:03"; missing or unreadable values are 0.
     */
    public static byte[] parseBytes(String text, int length)
    {
        byte[] out = new byte[length];
        String hex = text == null ? "" : text.replaceAll("[^0-9A-Fa-f]", "");
        for (int i = 0; i < length && 2 * i + 2 <= hex.length(); i++)
            out[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
