package unnamed;

import java.util.Vector;

/**
 * Switch the device system mode. The parameter is 0 or 1.
 */
public class ModeSwitchCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	int mode = (Integer)args.get(0);
	
	ModeRequest mr = null;
	// Mode 0 sends the byte pair (1, 0) and mode 1 sends (0, 1). Any other value fails with code 1
	// without contacting the device.
	if (mode == 0) {
		mr = new ModeRequest((byte)1, (byte)0);
	} else if (mode == 1) {
		mr = new ModeRequest((byte)0, (byte)1);
	} else {
		// Invalid mode
		reply.setCode(1);
		sendReply(reply);
		return;
	}
	
	// Send the new mode request to the device
	Message resp = dispatcher.send(mr);
	if (resp != null && resp instanceof ModeResponse) {
		reply.setCode(0);
		sendReply(reply);
		return;
	}
	
	// Failed
	reply.setCode(1);
	sendReply(reply);
}

}
