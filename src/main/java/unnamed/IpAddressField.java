package unnamed;

import com.renlalio.data.AddressUtils;

import javax.swing.JTextField;

/**
 * A text field for a dotted IPv4 address.
 */
public class IpAddressField extends JTextField
{
    public IpAddressField()
    {
        super(15);
    }

    /**
     * True when the field holds the same address as the given text ("192.168.001.010" matches
     * "192.168.1.10"), or, where either is no address, the same trimmed text; null counts as "".
     */
    public boolean matches(String address)
    {
        String mine = getText().trim();
        String other = address == null ? "" : address.trim();
        String a = AddressUtils.normalize(mine);
        String b = AddressUtils.normalize(other);
        return a != null && b != null ? a.equals(b) : mine.equals(other);
    }
}
