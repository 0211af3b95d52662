package unnamed;

import com.renlalio.comm.data.ModuleEntry;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Get the module count and index from the device.
 */
public class ListDeviceCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	// Code 1 stands for a wrong reply type, no reply, or a response that is neither done, locked
	// nor in progress.
	reply.setCode(1);
	Vector params = (Vector)request.getParams();
	ModuleEntry node = (ModuleEntry)params.get(0);

	// Send list query to the device
	ListDeviceRequest ldr = new ListDeviceRequest(toAddress(node.getPortKey()));
	Message resp = dispatcher.send(ldr);
	if (resp instanceof ListDeviceResponse) {
		ListDeviceResponse ldresp = (ListDeviceResponse)resp;
		// Done is tested before locked and in-progress, so it wins if several flags are set.
		if (ldresp.isDone()) {
			reply.setCode(0);
			// A finished list with no modules returns code 0 and no payload.
			if (ldresp.hasModules()) {
				// Return the count and index
				List<Integer> params2 = Arrays.asList(
					Integer.valueOf(ldresp.getCount()), Integer.valueOf(ldresp.getIndex()));
				reply.setPayload(params2);
			}
		} else if (ldresp.isLocked()) {
			reply.setCode(804);
		} else if (ldresp.isInProgress()) {
			// Code 11 means still in progress. It carries the partial count and index.
			reply.setCode(11);
			List<Integer> params2 = Arrays.asList(
				Integer.valueOf(ldresp.getCount()), Integer.valueOf(ldresp.getIndex()));
			reply.setPayload(params2);
		}
	}

	sendReply(reply);
}

}
