package unnamed;

import com.renlalio.comm.data.BlockSet;

import java.util.Arrays;
import java.util.Vector;

/**
 * Read the I/O configuration of the CPU and hand it to the requester's reader, which fills the
 * reply. The configuration (laid out as IoConfiguration reads it) is the CPU's data group
 * IO_CONFIG_GROUP, read block by block as ReadBlockCommand reads a group. The parameter is the
 * IoConfiguration.Reader.
 */
public class IoConfigCommand extends BaseCommand {

/** The data group that holds the I/O configuration. */
public static final int IO_CONFIG_GROUP = 0x10;

/**
 * The command entry method
 */
@Override
public void run() {
	Reply[] read = new Reply[1];
	new ReadBlockCommand().init(new Request(request.getSource(), request.getKind(),
		new Vector<Object>(Arrays.asList(IO_CONFIG_GROUP, 0)), (source, r) -> read[0] = r), dispatcher).run();
	// The read's code is passed on (8 when nothing came back); with data the reader sets the code.
	Reply reply = new Reply(read[0].getResultCode());
	if (reply.getResultCode() == 0) {
		BlockSet blocks = (BlockSet)read[0].getPayload();
		try {
			((IoConfiguration.Reader)request.getParams()).read(new IoConfiguration(blocks == null ? new byte[0] : blocks.getData()), reply);
		} catch (InterruptedException e) {
			reply.setCode(1);
		}
	}
	sendReply(reply);
}

}
