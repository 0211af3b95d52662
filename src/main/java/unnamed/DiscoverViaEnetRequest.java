package unnamed;

/**
 * The discovery request, sent by broadcast, to one address or over USB.
 */
public class DiscoverViaEnetRequest extends Message
                                    implements Message.MessageType
{
    public DiscoverViaEnetRequest(int group, int base)
    {
        super(MessageCode.DISCOVER_VIA_ENET, 4);
        setShort(0, group);
        setShort(2, base);
        updateChecksum();
    }

    public DiscoverViaEnetRequest(byte[] data)
    {
        super(MessageCode.DISCOVER_VIA_ENET, data);
    }
}
