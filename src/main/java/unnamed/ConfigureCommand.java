package unnamed;

import com.renlalio.comm.data.ModuleEntry;
import com.renlalio.comm.data.PortKey;

import java.util.Vector;

/**
 * Send configure message to the device. If the third parameter is
 * positive, the fourth parameter is a text argument for the request.
 */
public class ConfigureCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	Vector args = (Vector)request.getParams();
	int tok = (Integer)args.get(0);
	ModuleEntry entry = (ModuleEntry)args.get(1);
	PortKey key = entry.getPortKey();
	// A count above 0 requires a String at index 3. Zero or a negative count reads no fourth
	// parameter.
	int nargs = (Integer)args.get(2);
	
	ConfigureRequest cr = null;
	if (nargs > 0) {
		// Include the text argument
		String text = (String)args.get(3);
		// The token is narrowed to byte, e.g. 256 goes out as 0.
		cr = new ConfigureRequest(toAddress(key), (byte)0x00, (byte)tok, nargs, text);
	} else {
		// Build request with no extra args
		cr = new ConfigureRequest(toAddress(key), (byte)0x00, (byte)tok);
	}
	
	// Send the request to the device
	Message resp = dispatcher.send(cr);
	// A null reply fails this test and gives code 1.
	if (resp instanceof ConfigureResponse) {
		ConfigureResponse clr = (ConfigureResponse)resp;
		if (clr.getStatusCode() == 0)
			reply.setCode(0);
		else {
			// Failed
			reply.setCode(1);
		}
		sendReply(reply);
		return;
	}
	
	// Timeout or other error
	reply.setCode(1);
	sendReply(reply);
}

}
