package unnamed;

/**
 * A message channel to one device.
 */
public abstract class Transport
{
    /**
     * Sends the message and returns the device's answer, or null when none came.
     */
    public abstract Message send(Message message);

    /**
     * Returns the next message from the device, or null when none came.
     */
    public abstract Message receive();

    public abstract void close();

    /**
     * True when the channel is closed.
     */
    public abstract boolean isClosed();

    /**
     * The name of the local end, by default the channel's text form.
     */
    public String getName()
    {
        return toString();
    }
}
