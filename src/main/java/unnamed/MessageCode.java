/*
 * Ties each PCD message type to its id and to the factories that build its request and response
 * from received bytes. Initializing the enum constructs every constant, and each constructor
 * stores its id and puts its factories into Message's registry under keys for the request group
 * 0xd and the response group 0x8d; the static block then names the two groups. Message.parse
 * forces this initialization before it looks up a factory.
 */
package unnamed;

import java.util.function.Function;

/**
 * PCD message types. Each type consists of a short id within the PCD request and
 * response groups, together with the factories for its request and response messages.
 */
public enum MessageCode implements Message.MessageGroup
{
    SET_CPU_MODE(0x01, ModeRequest::new, ModeResponse::new),
    /**
     * Null factories register nothing, so id 0x02 keeps GET_SYSTEM_STATUS's factories whatever the
     * order; giving SETUP_IP factories would let whichever constant comes later replace the
     * other's, since a later put on the same key wins.
     */
    SETUP_IP(0x02, null, null), // This ID is shared with GET_SYSTEM_STATUS.
    GET_SYSTEM_STATUS(0x02, CpuStatusRequest::new, CpuStatusReply::new), // This ID is shared with SETUP_IP.
    CONNECT(0x03, SessionConnectRequest::new, SessionConnectResponse::new),
    DISCONNECT(0x04, DisconnectRequest::new, StatusResponse::new),
    CONTROL_CPU_LED(0x05, ControlCpuLedRequest::new, ControlCpuLedResponse::new),
    SET_CPU_VARIABLE(0x06, WriteLabelRequest::new, WriteLabelReply::new),
    USER_ACCOUNTS(0x07, UserAccountRequest::new, UserAccountResponse::new),
    PING(0x08, PingRequest::new, PingResponse::new),
    STATUS_FETCH(0x09, StatusFetchRequest::new, StatusFetchResponse::new),
    PROJECT_LOAD_START(0x11, ProjectLoadStartRequest::new, ProjectLoadStartResponse::new),
    PROJECT_LOAD_COMPLETE(0x12, ProjectLoadCompleteRequest::new, ProjectLoadCompleteResponse::new),
    PROJECT_FILE_READY(0x13, FileRequest::new, FileResponse::new),
    RUNTIME_EDIT_AVAIL(0x14, RuntimeEditAvailRequest::new, RuntimeEditAvailResponse::new),
    RUNTIME_EDIT_READY(0x15, RuntimeEditReadyRequest::new, RuntimeEditReadyResponse::new),
    CREATE_DIRECTORY(0x16, FileRequest::new, FileResponse::new),
    FILE_CHUNK(0x17, FileRequest::new, FileResponse::new),
    GET_FILE(0x18, FileRequest::new, FileResponse::new),
    READ_CHUNK(0x19, FileRequest::new, FileResponse::new),
    DELETE_FILE(0x1a, FileRequest::new, FileResponse::new),
    SET_MODULE(0x21, SetModuleRequest::new, SetModuleResponse::new),
    GET_CPU_VARIABLE(0x22, GetCpuVariableRequest::new, GetCpuVariableResponse::new),
    GET_MOD_CONFIG_VERSION(0x23, ModConfigVersionRequest::new, ModConfigVersionReply::new),
    GET_PORT_CONFIG(0x24, PortConfigRequest::new, PortConfigReply::new),
    FIRMWARE_LOAD_START(0x25, FirmwareLoadStartRequest::new, FirmwareLoadStartResponse::new),
    ACCESS_CHECK(0x30, AccessRequest::new, AccessResponse::new),
    CLEAR_ATTRIBUTE(0x31, ClearAttrRequest::new, AccessResponse::new),
    SET_ATTRIBUTE(0x32, SetAttrRequest::new, SetAttrResponse::new),
    CONFIGURE(0x33, ConfigureRequest::new, ConfigureResponse::new),
    DEVICE_INFO(0x34, DeviceInfoRequest::new, DeviceInfoResponse::new),
    DOCUMENT_QUERY(0x35, DocumentQuery::new, DocumentResult::new),
    LIST_DEVICE(0x36, ListDeviceRequest::new, ListDeviceResponse::new),
    FIRMWARE_CONTROL(0x37, FirmwareControlRequest::new, FirmwareControlResponse::new),
    READ_BLOCK(0x38, BlockRequest::new, BlockResponse::new),
    READ_FLAGS(0x39, FlagsRequest::new, FlagsResponse::new),
    OPEN_RECORD(0x3a, ConnectRequest::new, ConnectResponse::new),
    RESOLVE_PATH(0x3b, ResolvePathRequest::new, ResolvePathResponse::new),
    TRANSFER_CONFIG(0x3c, TransferConfigRequest::new, TransferConfigResponse::new),
    WRITE_VALUE(0x3d, WriteRequest::new, WriteResponse::new),
    DISCOVER_VIA_ENET(0x41, DiscoverViaEnetRequest::new, DeviceRecord::new),
    SETUP_IP_MCAST(0x42, WriteConfigRequest::new, SetupIpMcastResponse::new),
    RESET(0x51, ResetRequest::new, ResetResponse::new),
    SETUP_IP_NAME(0x61, SetupIpNameRequest::new, SetupIpNameResponse::new),
    DISCOVER_VIA_USB(0x81, DiscoverViaUsbRequest::new, DiscoverViaUsbResponse::new);
    /**
     * The PCD request and response message groups.
     */
    public static final short reqMsgGroup = 0xd;
    /**
     * Both groups are compile-time constants, so getRequestGroup and getResponseGroup already
     * return them while the constants are constructed, before this class's static initializers
     * run; an initializer that is not a constant expression would still read 0 there. The response
     * group is the request group with bit 0x80 set (0x0d | 0x80 = 0x8d), which matchesReply relies
     * on.
     */
    public static final short rspMsgGroup = 0x8d;
    static
    {
        // Runs after all constants exist; it only names the groups for toString.
        Message.MessageGroup.registerGroups(reqMsgGroup, "PCD_REQ", rspMsgGroup, "PCD_RSP");
    }
    /**
     * The id of this message type within its message group.
     */
    private short msgId;

    private MessageCode(int id, Function<byte[], Message.MessageRequest> request, Function<byte[], Message.MessagePayload> response)
    {
        msgId = (short)id;
        // Keys put the group in the high byte and the id in the low one: LIST_DEVICE's request
        // factory goes under 0x0d36 and its response factory under 0x8d36.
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
