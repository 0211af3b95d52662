package unnamed;

/**
 * Reset the device.
 */
public class ResetCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Message resp = dispatcher.send(new ResetRequest());
	// Code 0 when the device reset, 1 when it refused or answered with another message, 8 when
	// nothing came back.
	if (resp instanceof ResetResponse) {
		reply.setCode(((ResetResponse)resp).getStatus() == 0 ? 0 : 1);
	} else {
		reply.setCode(resp == null ? 8 : 1);
	}
	sendReply(reply);
}

}
