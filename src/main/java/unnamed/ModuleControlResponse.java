package unnamed;

import java.util.Vector;

/**
 * The SDT module control response message. The first short holds the response subtype.
 */
public class ModuleControlResponse extends Message
                                   implements Message.MessagePayload
{
    public ModuleControlResponse(byte[] data)
    {
        super(ModuleControlType.MODULE_CONTROL, data);
    }
    
    public int getSubType()
    {
        // The subtype is the short at offset 0.
        return getShort(0);
    }
    
    public Vector<Integer> getValues()
    {
        Vector<Integer> vals = new Vector<>();
        // Subclasses append their fields after this, so the subtype is always the first value.
        vals.add(getSubType());
        return vals;
    }

}
