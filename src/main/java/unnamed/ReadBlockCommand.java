package unnamed;

import com.renlalio.comm.data.BlockSet;

import java.util.Vector;

/**
 * Read a block of variables at a specified offset from the device.
 */
public class ReadBlockCommand extends BaseCommand {

/**
 * The command entry method
 */
@Override
public void run() {
	Reply reply = new Reply();
	
	// Assemble all responses into a single object and return to the caller
	Vector args = (Vector)request.getParams();
	// shortValue keeps only the low 16 bits, e.g. 70000 becomes 4464.
	short groupn = ((Integer)args.get(0)).shortValue(); 
	short offset = ((Integer)args.get(1)).shortValue();
	BlockRequest rb = new BlockRequest(groupn, offset);
	Message resp = dispatcher.send(rb);
	
	if (resp != null) {
		if (resp instanceof BlockResponse) {
			BlockResponse brespCheck = (BlockResponse)resp;
			if (brespCheck.hasData()) {
				BlockSet bset = new BlockSet();
				// The first response is both the set's head and its first appended block.
				bset.setFirst(brespCheck);
				bset.append(brespCheck);
				BlockResponse bresp = brespCheck;
				// Blocks are requested at successive offsets until a response has no next block or
				// reports next index -1.
				while (bresp.hasNext() && bresp.getNextIndex() != -1) {
					// The offset is a short, so stepping past 32767 wraps to -32768.
					offset++;
					BlockRequest rb2 = new BlockRequest(groupn, offset);
					Message resp2 = dispatcher.send(rb2);
					// A lost block ends the read as a lost first block does.
					if (!(resp2 instanceof BlockResponse)) {
						reply.setCode(resp2 == null ? 8 : 1);
						sendReply(reply);
						return;
					}
					bresp = (BlockResponse)resp2;
					bset.append(bresp);
				}
				reply.setPayload(bset);
				reply.setCode(0);
			} else {
				// A response without data still gives code 0, but with no payload.
				reply.setCode(0);
			}
		} else {
			reply.setCode(1);
		}
	} else {
		reply.setCode(8);
	}
	
	sendReply(reply);
}

}
