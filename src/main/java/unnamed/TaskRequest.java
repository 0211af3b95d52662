package unnamed;

import com.renlalio.comm.data.FirmwareFile;
import com.renlalio.comm.data.ModuleEntry;
import com.renlalio.comm.data.ProjectLink;

import java.util.LinkedList;

/**
 * What a firmware upgrade task does: the CPU, the modules to upgrade (the last first), the
 * firmware file, the module that started the upgrade (the CPU's own row, which gets no reset of
 * its own) and the handler of the task's events.
 */
public class TaskRequest
{
    private final ProjectLink link;
    private final LinkedList<ModuleEntry> modules;
    private final FirmwareFile firmware;
    private final ModuleEntry entry;
    private final ResponseHandler handler;

    public TaskRequest(ProjectLink link, LinkedList<ModuleEntry> modules, FirmwareFile firmware, ModuleEntry entry, ResponseHandler handler)
    {
        this.link = link;
        this.modules = modules;
        this.firmware = firmware;
        this.entry = entry;
        this.handler = handler;
    }

    public ProjectLink getLink()
    {
        return link;
    }

    public LinkedList<ModuleEntry> getModules()
    {
        return modules;
    }

    public FirmwareFile getFirmware()
    {
        return firmware;
    }

    public ModuleEntry getEntry()
    {
        return entry;
    }

    public ResponseHandler getHandler()
    {
        return handler;
    }

    /**
     * The task, project and station ids, CPU number and transfer mode that the download requests
     * carry: this version's upgrades name none of them, so each is 0.
     */
    public int getTaskId()
    {
        return 0;
    }

    public int getProjectId()
    {
        return 0;
    }

    public int getStationId()
    {
        return 0;
    }

    public int getCpuNumber()
    {
        return 0;
    }

    public int getTransferMode()
    {
        return 0;
    }
}
