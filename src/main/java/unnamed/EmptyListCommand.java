package unnamed;

import java.util.Vector;

/**
 * Send a status fetch request to the device and, on a matching reply,
 * return code 0 with an empty list payload.
 */
public class EmptyListCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	StatusFetchRequest fr = new StatusFetchRequest(234234L);
	Message resp = dispatcher.send(fr);
	if (resp != null) {
		if (resp instanceof StatusFetchResponse) {
			// The payload is always an empty Vector. Codes: 1 for a wrong type, 8 for no reply.
			reply.setPayload(new Vector());
			reply.setCode(0);
		} else {
			reply.setCode(1);
		}
	} else {
		reply.setCode(8);
	}
	
	sendReply(reply);
}

}
