package unnamed;

/**
 * Receives the reply to a request.
 */
@FunctionalInterface
public interface ReplyHandler
{
    /**
     * @param source the link or device the reply comes from
     * @param reply the result code and payload
     */
    void handleReply(Object source, Reply reply);
}
