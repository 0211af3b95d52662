package unnamed;

import com.renlalio.comm.data.PortBundle;
import com.renlalio.comm.data.ProjectLink;

/**
 * The program's request dispatcher: it opens the session of a link on its first request.
 */
public class SessionManager extends RequestDispatcher
{
    private static final SessionManager instance = new SessionManager();

    public static RequestDispatcher getInstance()
    {
        return instance;
    }

    @Override
    PortBundle resolveSession(ProjectLink context)
    {
        PortBundle session = getPortBundle(context);
        return session != null ? session : createSession(context);
    }
}
