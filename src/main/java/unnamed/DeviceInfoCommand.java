/*
 * Sends one device-info request built from the positional group, base, slot, Progress and port
 * params, waiting through sendWithProgress so the caller's Progress is used. An accepted reply
 * gives code 0 with a payload, a busy reply gives code 11.
 */
package unnamed;

import ui.Progress;

import java.util.Vector;

/**
 * Get device information.
 */
public class DeviceInfoCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply(1);
	Vector args = (Vector)request.getParams();
	int group = (Integer)args.get(0);
	int base = (Integer)args.get(1);
	int slot = (Integer)args.get(2);
	Progress progress = (Progress)args.get(3);
	int port = (Integer)args.get(4);
	
	// Send the message to the device
	DeviceInfoRequest dr = new DeviceInfoRequest((byte)group, (short)base, (short)slot, (byte)port);
	Message resp = sendWithProgress(dr, progress);
	
	if (resp instanceof DeviceInfoResponse) {
		DeviceInfoResponse dresp = (DeviceInfoResponse)resp;
		if (dresp.isAccepted()) {
			Vector vrec = new Vector();
			// Payload order is flags, data length, offset, then the raw payload, and callers read
			// it by position.
			vrec.add(Byte.valueOf(dresp.getFlags()));
			vrec.add(Short.valueOf(dresp.getDataLength()));
			vrec.add(Short.valueOf(dresp.getOffset()));
			vrec.add(dresp.getPayload());
			reply.setPayload(vrec);
			reply.setCode(0);
		} else if (dresp.isBusy()) {
			reply.setCode(11);
		}
	}
	
	sendReply(reply);
}

}
