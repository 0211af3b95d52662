package unnamed;

import com.renlalio.comm.data.ProjectLink;

/**
 * The state of the program's one CPU connection.
 */
public class ConnectionRegistry
{
    private static final ConnectionRegistry instance = new ConnectionRegistry();

    private volatile ProjectLink connectedModule;

    public static ConnectionRegistry getInstance()
    {
        return instance;
    }

    /** The connected CPU, or null. */
    public ProjectLink getConnectedModule()
    {
        return connectedModule;
    }

    public ProjectLink getCurrentLink()
    {
        return getConnectedModule();
    }
}
