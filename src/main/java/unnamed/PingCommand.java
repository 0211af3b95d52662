/*
 * Sends one ping and replies code 0 for a ping response, 1 for any other message, or 8 when
 * nothing returns.
 */
package unnamed;

/**
 * Check device liveness.
 */
public class PingCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	PingRequest pr = new PingRequest(23412332L);
	Message resp = dispatcher.send(pr);
	
	if (resp != null) {
		if (resp instanceof PingResponse)
			reply.setCode(0);
		else
			reply.setCode(1);
	} else {
		reply.setCode(8);
	}
	
	sendReply(reply);
}

}
