package unnamed;

/**
 * Specifies a basic message format which contains a message key.
 * Two keyed messages match when their keys are equal.
 */
public abstract class KeyedMessage extends Message
{
    public KeyedMessage(MessageGroup type, int hdrSize)
    {
        super(type, hdrSize);
    }

    public KeyedMessage(MessageGroup type, byte[] data)
    {
        super(type, data);
    }

    public abstract short getMsgKey();

    @Override
    public boolean matchesReply(Message other)
    {
        // A message that is not keyed never matches. Keyed messages match on equal short keys
        // alone.
        return other instanceof KeyedMessage && getMsgKey() == ((KeyedMessage)other).getMsgKey();
    }
}
