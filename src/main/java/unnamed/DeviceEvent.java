package unnamed;

import com.renlalio.comm.data.ModuleEntry;

/**
 * An event of a firmware upgrade task: its code (853 started, 13 a file starts, 11 bytes
 * written, 904 timed out, 0 a module succeeded, 1 a module failed, others errors), the module it
 * is about, data (the task's CommResult at the start) and, for files, the length and the offset
 * reached.
 */
public class DeviceEvent
{
    private ModuleEntry module;
    private int code;
    private Object data;
    private int length;
    private int offset;

    public DeviceEvent()
    {
    }

    public DeviceEvent(ModuleEntry module, int code)
    {
        this.module = module;
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    /** The module the event is about, or null. */
    public ModuleEntry getModule()
    {
        return module;
    }

    public Object getData()
    {
        return data;
    }

    public void setData(Object data)
    {
        this.data = data;
    }

    /** The size of the file being transferred or written. */
    public int getLength()
    {
        return length;
    }

    /** The bytes of the file done so far. */
    public int getOffset()
    {
        return offset;
    }

    public void setProgress(int length, int offset)
    {
        this.length = length;
        this.offset = offset;
    }
}
