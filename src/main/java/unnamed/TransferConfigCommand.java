/*
 * Sends a transfer configuration built from group, base, slot count, device id and per-port
 * attributes. It replies code 0 with mode, flags and count, code 1 on a refused or unexpected
 * reply, and code 8 when nothing returns.
 */
package unnamed;

import java.util.Vector;

/**
 * Send a transfer configuration request to the device.
 */
public class TransferConfigCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	int group = (Integer)args.get(0);
	int base = (Integer)args.get(1);
	int slots = (Integer)args.get(2);
	long devid = (Long)args.get(3);
	// Group and base are cast to byte and slots to short when the request is built, so a group of
	// 300 goes out as 44.
	long[] portAttrs = (long[])args.get(4);
	
	// Send the request to the device
	TransferConfigRequest cr = new TransferConfigRequest((byte)group, 
		(byte)base, (short)slots, devid, portAttrs);
	Message resp = dispatcher.send(cr);
	
	if (resp != null) {
		if (resp instanceof TransferConfigResponse) {
			TransferConfigResponse cresp = (TransferConfigResponse)resp;
			if (cresp.getStatusCode() == 0) {
				// Success
				byte mode = cresp.getMode();
				byte flags = cresp.getFlags();
				short len = cresp.getCount();
				Vector data = new Vector();
				// Bytes widen with their sign, so a mode byte of 0xFF is returned as -1.
				data.add(Integer.valueOf(mode));
				data.add(Integer.valueOf(flags));
				data.add(Integer.valueOf(len));
				reply.setPayload(data);
				reply.setCode(0);
			} else {
				// Failed
				reply.setCode(1);
			}
		} else {
			// Unexpected reply
			reply.setCode(1);
		}
	} else {
		// No reply
		reply.setCode(8);
	}
	
	sendReply(reply);
}

}
