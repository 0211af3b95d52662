package unnamed;

import com.renlalio.comm.data.PortKey;

import ui.Progress;

/**
 * A request handler: it sends its messages through the session's transport and hands one reply
 * to the requester.
 */
public abstract class BaseCommand implements Runnable
{
    protected Request request;
    protected Transport dispatcher;

    /**
     * Binds the handler to one request and the transport of its session.
     */
    BaseCommand init(Request request, Transport dispatcher)
    {
        this.request = request;
        this.dispatcher = dispatcher;
        return this;
    }

    /**
     * The group, base and slot a message addresses for the key, as the connected firmware
     * expects them.
     */
    protected int[] toAddress(PortKey key)
    {
        return key.getSlotsForVersion();
    }

    protected void sendReply(Reply reply)
    {
        ReplyHandler handler = request.getReplyHandler();
        if (handler != null)
            handler.handleReply(request.getSource(), reply);
    }

    /**
     * Sends the message and reports the exchange to progress: nothing done before, all done
     * after.
     */
    protected Message sendWithProgress(Message message, Progress progress)
    {
        if (progress != null)
            progress.setProgress(0, 1);
        Message response = dispatcher.send(message);
        if (progress != null)
            progress.setProgress(1, 1);
        return response;
    }
}
