package unnamed;

/**
 * Asks whether the document with the given id exists.
 */
public class DocumentQuery extends Message
                           implements Message.MessageRequest
{
    public DocumentQuery(int id)
    {
        super(MessageCode.DOCUMENT_QUERY, 4);
        setInt(0, id);
        updateChecksum();
    }

    public DocumentQuery(byte[] data)
    {
        super(MessageCode.DOCUMENT_QUERY, data);
    }
}
