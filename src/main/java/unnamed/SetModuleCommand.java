package unnamed;

import com.renlalio.comm.data.PortKey;

import java.util.Vector;

/**
 * Restart the module at a port key (the CPU or a remote group's controller restarts its group).
 * The parameter is the PortKey.
 */
public class SetModuleCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply(1);
	Vector args = (Vector)request.getParams();
	// Send the request to the device
	Message resp = dispatcher.send(new SetModuleRequest(toAddress((PortKey)args.get(0))));
	// Code 0 when the device accepts, 1 when it refuses, answers with another message or not at all.
	if (resp instanceof SetModuleResponse && ((SetModuleResponse)resp).getStatus() == 0) {
		reply.setCode(0);
	}
	sendReply(reply);
}

}
