package com.renlalio.data;

/**
 * Checks of typed-in addresses.
 */
public class AddressUtils
{
    /**
     * Returns the canonical form of a dotted IPv4 address, e.g. " 192.168.001.010" gives
     * "192.168.1.10", or null when the text is no such address.
     */
    public static String normalize(String address)
    {
        String[] parts = address == null ? new String[0] : address.trim().split("\\.", -1);
        if (parts.length != 4)
            return null;
        StringBuilder out = new StringBuilder();
        for (String part : parts)
        {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255)
                return null;
            out.append(out.length() > 0 ? "." : "").append(Integer.parseInt(part));
        }
        return out.toString();
    }
}
