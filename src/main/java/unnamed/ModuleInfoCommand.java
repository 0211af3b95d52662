package unnamed;

import com.renlalio.comm.data.ModuleInfo;
import com.renlalio.comm.data.PortKey;
import com.renlalio.data.VersionId;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Read the module id and firmware version of the module at a port key with the SDT module
 * control message: RETRIEVE_MODULE_INFO asks for the module status (subtype MODULE_STATUS),
 * GET_IM_FIRMWARE_VERSION for the extended information of an interface module (subtype
 * IM_INFO). The parameters are the PortKey and, when known, the module id. Request payload:
 * subtype short at 0, group, base and slot bytes at 2 to 4, module id int at 8. Both answers
 * carry the module id int at 4 and the firmware version int at 8 (a VersionId value); any other
 * answer is a refusal.
 */
public class ModuleInfoCommand extends BaseCommand {

public static final int MODULE_STATUS = 4;
public static final int IM_INFO = 14;

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply(1);
	Vector args = (Vector)request.getParams();
	int[] address = toAddress((PortKey)args.get(0));
	int moduleId = args.size() > 1 ? (Integer)args.get(1) : 0;
	int subtype = request.getKind() == Command.CommandType.GET_IM_FIRMWARE_VERSION ? IM_INFO : MODULE_STATUS;
	byte[] payload = ByteBuffer.allocate(12).putShort((short)subtype).put((byte)address[0]).put((byte)address[1])
		.put((byte)address[2]).putInt(8, moduleId).array();
	// Send the request to the device
	Message resp = dispatcher.send(new ModuleControlRequest(new int[0], payload));
	// Code 0 with the ModuleInfo; 1 for a refusal, another message or no answer.
	if (resp instanceof ModuleStatusResponse || resp instanceof ExtendedInfoResponse) {
		Vector<Integer> values = ((ModuleControlResponse)resp).getValues();
		reply.setPayload(new ModuleInfo(values.get(1), new VersionId(values.get(2)).toString()));
		reply.setCode(0);
	}
	sendReply(reply);
}

}
