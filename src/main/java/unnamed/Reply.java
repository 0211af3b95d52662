/*
 * Holds a command's result code and optional payload; commands fill one in and pass it on through
 * sendReply, and a ReplyHandler receives it.
 */
package unnamed;

/**
 * The result of a request: a result code (0 for success) and an optional payload.
 */
public class Reply
{
    private int code;
    private Object payload;

    /**
     * Leaves the code at 0, which means success, so a command that starts here must set any
     * failure code itself.
     */
    public Reply()
    {
    }

    public Reply(int code)
    {
        this.code = code;
    }

    public Reply(int code, Object payload)
    {
        this.code = code;
        this.payload = payload;
    }

    public int getResultCode()
    {
        return code;
    }

    public void setCode(int code)
    {
        this.code = code;
    }

    public Object getPayload()
    {
        return payload;
    }

    public void setPayload(Object payload)
    {
        this.payload = payload;
    }

    @Override
    public String toString()
    {
        return "rc=" + code + ", payload=" + payload;
    }
}
