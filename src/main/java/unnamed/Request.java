package unnamed;

import com.renlalio.comm.data.ProjectLink;

import java.util.Vector;

/**
 * A request to a CPU: the link, the kind of command, its parameters and the handler for the
 * reply.
 */
public class Request
{
    private final ProjectLink source;
    private final Command.CommandType kind;
    private Object params;
    private final ReplyHandler replyHandler;

    public Request(ProjectLink source, Command.CommandType kind, Object params, ReplyHandler replyHandler)
    {
        this.source = source;
        this.kind = kind;
        this.params = params;
        this.replyHandler = replyHandler;
    }

    public ProjectLink getSource()
    {
        return source;
    }

    public Command.CommandType getKind()
    {
        return kind;
    }

    public Object getParams()
    {
        return params;
    }

    /**
     * Replaces the parameters.
     */
    public void setPath(Vector<?> params)
    {
        this.params = params;
    }

    public ReplyHandler getReplyHandler()
    {
        return replyHandler;
    }

    @Override
    public String toString()
    {
        return kind + " " + params;
    }
}
