package unnamed;

import com.renlalio.comm.data.PortKey;
import com.renlalio.data.VersionId;

import java.util.Vector;

/**
 * Read the module configuration version of the module at a port key.
 */
public class ConfigVersionCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	int[] address = toAddress((PortKey)args.get(0));
	// Send the request to the device
	Message resp = dispatcher.send(new ModConfigVersionRequest(new int[0], address[0], address[1], address[2]));
	// Code 0 with the version, 1 for another message, 8 when nothing came back.
	if (resp instanceof ModConfigVersionReply) {
		reply.setPayload(new VersionId(((ModConfigVersionReply)resp).getConfigVersion()));
		reply.setCode(0);
	} else {
		reply.setCode(resp == null ? 8 : 1);
	}
	sendReply(reply);
}

}
