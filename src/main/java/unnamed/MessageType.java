package unnamed;

import java.util.function.Function;

/**
 * PCD message types. Each type consists of a short id within the PCD request and
 * response groups, together with the factories for its request and response messages.
 */
public enum MessageType implements Message.MessageGroup
{
    SET_CPU_MODE(0x01, SetCpuModeRequest::new, SetCpuModeResponse::new),
    /**
     * Null factories, so the factories for id 0x02 come only from GET_SYSTEM_STATUS.
     */
    SETUP_IP(0x02, null, null), // This ID is shared with GET_SYSTEM_STATUS.
    GET_SYSTEM_STATUS(0x02, GetSystemStatusRequest::new, GetSystemStatusResponse::new), // This ID is shared with SETUP_IP.
    CONNECT(0x03, ConnectRequest::new, ConnectResponse::new),
    DISCONNECT(0x04, DisconnectRequest::new, DisconnectResponse::new),
    CONTROL_CPU_LED(0x05, ControlCpuLedRequest::new, ControlCpuLedResponse::new),
    SET_CPU_VARIABLE(0x06, SetCpuVariableRequest::new, SetCpuVariableResponse::new),
    PROJECT_LOAD_START(0x11, ProjectLoadStartRequest::new, ProjectLoadStartResponse::new),
    PROJECT_LOAD_COMPLETE(0x12, ProjectLoadCompleteRequest::new, ProjectLoadCompleteResponse::new),
    PROJECT_FILE_READY(0x13, ProjectFileReadyRequest::new, ProjectFileReadyResponse::new),
    RUNTIME_EDIT_AVAIL(0x14, RuntimeEditAvailRequest::new, RuntimeEditAvailResponse::new),
    RUNTIME_EDIT_READY(0x15, RuntimeEditReadyRequest::new, RuntimeEditReadyResponse::new),
    SET_MODULE(0x21, SetModuleRequest::new, SetModuleResponse::new),
    GET_CPU_VARIABLE(0x22, GetCpuVariableRequest::new, GetCpuVariableResponse::new),
    DISCOVER_VIA_ENET(0x41, DiscoverViaEnetRequest::new, DiscoverViaEnetResponse::new),
    SETUP_IP_MCAST(0x42, SetupIpMcastRequest::new, SetupIpMcastResponse::new),
    RESET(0x51, ResetRequest::new, ResetResponse::new),
    SETUP_IP_NAME(0x61, SetupIpNameRequest::new, SetupIpNameResponse::new),
    DISCOVER_VIA_USB(0x81, DiscoverViaUsbRequest::new, DiscoverViaUsbResponse::new);
    /**
     * The PCD request and response message groups.
     */
    public static final short reqMsgGroup = (short)0xd;
    /**
     * The response group is the request group with 0x80 set: 0x0d | 0x80 = 0x8d.
     */
    public static final short rspMsgGroup = (short)0x8d;
    /**
     * Enum static initializers run after every constant is built, so registerFactories in the
     * constructor runs before these groups are registered.
     */
    static
    {
        Message.MessageGroup.registerGroups(reqMsgGroup, "PCD_REQ", rspMsgGroup, "PCD_RSP");
    }
    /**
     * The id of this message type within its message group.
     */
    private short msgId;

    private MessageType(int id, Function<byte[], Message.MessageRequest> request, Function<byte[], Message.MessagePayload> response)
    {
        // The id is narrowed to short. Every listed id fits in one byte.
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
