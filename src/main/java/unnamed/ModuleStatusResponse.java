/*
 * Decodes the status module control response, which is built for subtype 4, as fixed-offset
 * fields. Ints sit at offsets 4–20 and shorts at 24–50. getValues lists them in offset order after
 * the parent's subtype, so a field's list index follows from its offset.
 */
package unnamed;

import java.util.Vector;

public class ModuleStatusResponse extends ModuleControlResponse
{
    public ModuleStatusResponse(byte[] data)
    {
        super(data);
    }
    
    public int getInt4()
    {
        return getInt(4);
    }
    
    public int getInt8()
    {
        return getInt(8);
    }

    public int getInt12()
    {
        return getInt(12);
    }
    
    public int getInt16()
    {
        return getInt(16);
    }
    
    public int getShort24()
    {
        return getShort(24);
    }
    
    public int getShort26()
    {
        return getShort(26);
    }

    public int getShort28()
    {
        return getShort(28);
    }
    
    public int getShort30()
    {
        return getShort(30);
    }
    
    public int getShort32()
    {
        return getShort(32);
    }

    public int getShort34()
    {
        return getShort(34);
    }
    
    /**
     * Declared among the shorts, but it reads offsets 20–23, just before the first short at 24.
     */
    public int getInt20()
    {
        return getInt(20);
    }
    
    public int getShort36()
    {
        return getShort(36);
    }

    public int getShort38()
    {
        return getShort(38);
    }
    
    public int getShort40()
    {
        return getShort(40);
    }
    
    public int getShort42()
    {
        return getShort(42);
    }

    public int getShort44()
    {
        return getShort(44);
    }
    
    public int getShort46()
    {
        return getShort(46);
    }

    public int getShort48()
    {
        return getShort(48);
    }

    public int getShort50()
    {
        return getShort(50);
    }
    
    @Override
    public Vector<Integer> getValues()
    {
        // The list has 20 entries: the subtype at index 0, five ints at indexes 1–5, and fourteen
        // shorts at 6–19; for example, getShort24 lands at index 6.
        Vector<Integer> vals = super.getValues();
        vals.add(getInt4());
        vals.add(getInt8());
        vals.add(getInt12());
        vals.add(getInt16());
        // getInt20 is added here rather than in declaration order, which keeps the list ordered by
        // offset.
        vals.add(getInt20());
        vals.add(getShort24());
        vals.add(getShort26());
        vals.add(getShort28());
        vals.add(getShort30());
        vals.add(getShort32());
        vals.add(getShort34());
        vals.add(getShort36());
        vals.add(getShort38());
        vals.add(getShort40());
        vals.add(getShort42());
        vals.add(getShort44());
        vals.add(getShort46());
        vals.add(getShort48());
        vals.add(getShort50());
        return vals;
    }
}
