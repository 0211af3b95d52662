package unnamed;

import java.util.Vector;

/**
 * The default module control response, carrying a code after the subtype.
 */
public class ModuleCodeResponse extends ModuleControlResponse
{
    /**
     * Built for every subtype other than 4 and 14.
     */
    public ModuleCodeResponse(byte[] data)
    {
        super(data);
    }
    
    public int getCode()
    {
        // The code is the short at offset 2.
        return getShort(2);
    }
    
    @Override
    public Vector<Integer> getValues()
    {
        Vector<Integer> vals = super.getValues();
        vals.add(getCode());
        return vals;
    }

}
