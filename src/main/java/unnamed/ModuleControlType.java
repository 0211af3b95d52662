package unnamed;

import java.util.function.Function;

/**
 * <b>SDT</b> message group types.
 */
public enum ModuleControlType implements Message.MessageGroup
{
    /**
     * Id 0x11 equals PROJECT_LOAD_START's id but lives in the SDT groups, not the PCD groups.
     */
    MODULE_CONTROL(0x11, ModuleControlRequest::new, ModuleControlType::parseResponse);
    /**
     * The SDT request and response message groups.
     */
    public static final short reqMsgGroup = (short)0x8;
    /**
     * Same rule as PCD: 0x08 | 0x80 = 0x88.
     */
    public static final short rspMsgGroup = (short)0x88;
    static
    {
        Message.MessageGroup.registerGroups(reqMsgGroup, "SDT_REQ", rspMsgGroup, "SDT_RSP");
    }
    /**
     * The id of this message type within its message group.
     */
    private short msgId;

    /**
     * Creates the response message matching the subtype found in the given data.
     * 
     * @param response
     *            the raw response data
     * @return the parsed response
     */
    private static Message.MessagePayload parseResponse(byte[] response)
    {
        // Parsed only to read the subtype. The same data is then parsed again into the concrete
        // class.
        ModuleControlResponse rsp = new ModuleControlResponse(response);
        switch (rsp.getSubType())
        {
            // Subtype 4 gives status and 14 gives extended info; any other value falls through to
            // the code response.
            case 4:
                return new ModuleStatusResponse(response);
            case 14:
                return new ExtendedInfoResponse(response);
        }
        return new ModuleCodeResponse(response);
    }

    private ModuleControlType(int id, Function<byte[], Message.MessageRequest> request, Function<byte[], Message.MessagePayload> response)
    {
        msgId = (short)id;
        registerFactories(request, response);
    }

    @Override
    public short getRequestGroup()
    {
        return reqMsgGroup;
    }

    @Override
    public short getResponseGroup()
    {
        return rspMsgGroup;
    }

    @Override
    public short getMsgId()
    {
        return msgId;
    }
    

}
