/*
 * Lists the kinds of request sent to a CPU. A command reads its kind through request.getKind() and
 * picks the message it sends from that kind.
 */
package unnamed;

/**
 * The kinds of requests the program sends to a CPU.
 */
public class Command
{
    public enum CommandType
    {
        CONNECT,
        DISCONNECT,
        RETRIEVE_USERS,
        GET_SYSTEM_ID_DATA,
        GET_MOD_CONFIG_VERSION,
        RESET,
        DELETE_DATA,
        SET_CPU_MODE,
        SET_CPU_VARIABLE,
        START_PROJECT_DOWNLOAD,
        PROJECT_DOWNLOAD_DONE,
        START_PROJECT_UPLOAD,
        PROJECT_UPLOAD_DONE,
        /**
         * FileCommand builds a message for each of these four kinds. Any other kind it gets,
         * RECEIVE_A_CHUNK included, is sent as a chunk read.
         */
        CREATE_DIRECTORY,
        PUT_FILE,
        SEND_A_CHUNK,
        FIND_FILE,
        GET_FILE,
        RECEIVE_A_CHUNK,
        RETRIEVE_MODULE_INFO,
        GET_IM_FIRMWARE_VERSION,
        SET_MODULE,
        START_SYSTEM_DISCOVERY,
        GET_SYSTEM_DISCOVERY_STATUS,
        RETRIEVE_IO_CONFIG,
        START_FIRMWARE_DOWNLOAD,
        FIRMWARE_DOWNLOAD_DONE,
        FIRMWARE_FILE_AVAILABLE,
        FIRMWARE_CONTROL
    }
}
