package unnamed;

import com.renlalio.comm.data.ProjectLink;

/**
 * Receives the status reports of a project transfer: each file, and the outcome.
 */
public interface StatusHandler extends Callback
{
    void handleStatus(ProjectLink link, StatusReport report);
}
