package com.renlalio.data;

import java.awt.Component;
import java.nio.ByteBuffer;

import javax.swing.JOptionPane;

/**
 * Checks of the IPv4 settings typed into the IP dialog. Each validate method shows its own error
 * message over parent and returns false when the value is refused, so the caller only stops.
 * With restricted set, an address must also be a unicast host address: first number 1 to 223
 * and not 127.
 */
public class NetUtils
{
    /**
     * The four bytes of a dotted address, e.g. "192.168.1.10".
     *
     * @throws IllegalArgumentException if the text is no such address
     */
    public static byte[] toAddressBytes(String address)
    {
        Integer value = toInt(address);
        if (value == null)
            throw new IllegalArgumentException("Invalid IP address: " + address);
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    /** True for null, empty or only blanks. */
    public static boolean isBlank(String s)
    {
        return s == null || s.trim().isEmpty();
    }

    /**
     * The address must be dotted, the mask a run of ones followed by zeros, and the address
     * neither the network nor the broadcast address of its subnet.
     */
    public static boolean validateAddress(Component parent, String ip, String mask, boolean restricted)
    {
        Integer address = toInt(ip);
        if (address == null || restricted && !isUnicast(address))
            return refuse(parent, String.format("'%s' is not a valid IP address.", ip));
        Integer bits = toInt(mask);
        // A valid mask has no one after its first zero, so its inverse plus one is a power of two.
        if (bits == null || bits == 0 || (~bits & (~bits + 1)) != 0)
            return refuse(parent, String.format("'%s' is not a valid subnet mask.", mask));
        int host = address & ~bits;
        if (bits != -1 && (host == 0 || host == ~bits))
            return refuse(parent, String.format("'%s' is not a valid host address in subnet '%s'.", ip, mask));
        return true;
    }

    /** The gateway must be a dotted unicast host address. */
    public static boolean validateGateway(Component parent, String gateway)
    {
        Integer address = toInt(gateway);
        return address != null && isUnicast(address)
                || refuse(parent, String.format("'%s' is not a valid gateway address.", gateway));
    }

    /** The DNS server must be a dotted address, and a unicast host address when restricted. */
    public static boolean validateDns(Component parent, String dns, boolean restricted)
    {
        Integer address = toInt(dns);
        return address != null && (!restricted || isUnicast(address))
                || refuse(parent, String.format("'%s' is not a valid DNS address.", dns));
    }

    /**
     * Two ports must not share a subnet: the addresses are compared under the shorter of the two
     * masks. An address or mask that is not valid is left to validateAddress.
     */
    public static boolean validateNoConflict(Component parent, String ip, String mask, String otherIp, String otherMask)
    {
        Integer address = toInt(ip), bits = toInt(mask), other = toInt(otherIp), otherBits = toInt(otherMask);
        return address == null || bits == null || other == null || otherBits == null
                || (address & bits & otherBits) != (other & bits & otherBits)
                || refuse(parent, String.format("'%s' and '%s' are in the same subnet.", ip, otherIp));
    }

    private static Integer toInt(String address)
    {
        String canonical = AddressUtils.normalize(address);
        if (canonical == null)
            return null;
        int value = 0;
        for (String part : canonical.split("\\."))
            value = value << 8 | Integer.parseInt(part);
        return value;
    }

    private static boolean isUnicast(int address)
    {
        int first = address >>> 24;
        return first >= 1 && first <= 223 && first != 127;
    }

    private static boolean refuse(Component parent, String message)
    {
        JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
        return false;
    }
}
