/*
 * Decodes the extended-info module control response into a flat list. It appends to the parent's
 * list, which starts with the subtype, twelve 4-byte ints at offsets 4–48 and eight shorts at
 * offsets 52–66.
 */
package unnamed;

import java.util.Vector;

public class ExtendedInfoResponse extends ModuleControlResponse
{
    public ExtendedInfoResponse(byte[] data)
    {
        super(data);
    }

    @Override
    public Vector<Integer> getValues()
    {
        Vector<Integer> vals = super.getValues();
        vals.add(getInt(4));
        vals.add(getInt(8));
        vals.add(getInt(12));
        vals.add(getInt(16));
        vals.add(getInt(20));
        vals.add(getInt(24));
        vals.add(getInt(28));
        vals.add(getInt(32));
        vals.add(getInt(36));
        vals.add(getInt(40));
        vals.add(getInt(44));
        vals.add(getInt(48));
        // The shorts start right after the last int, which spans offsets 48–51.
        vals.add(getShort(52));
        vals.add(getShort(54));
        vals.add(getShort(56));
        vals.add(getShort(58));
        vals.add(getShort(60));
        vals.add(getShort(62));
        vals.add(getShort(64));
        vals.add(getShort(66));
        return vals;
    }
}
