package unnamed;

/**
 * The document query response; its arrival shows the document exists.
 */
public class DocumentResult extends Message
                   implements Message.MessagePayload
{
    public DocumentResult(byte[] data)
    {
        super(MessageCode.DOCUMENT_QUERY, data);
    }
}
