/*
 * Builds a config version request from a connection state and a group, base and slot address. A
 * second constructor instead wraps a received buffer with the same code.
 */
package unnamed;

public class ModConfigVersionRequest extends Message implements Message.MessageType {
	public ModConfigVersionRequest(final int[] connectState, final int groupNumber, final int baseNumber,
			final int slotNumber) {
		super(connectState, MessageCode.GET_MOD_CONFIG_VERSION, 4);

		setAddress(groupNumber, baseNumber, slotNumber);
	}

	public ModConfigVersionRequest(final byte[] msgBuf) {
		super(MessageCode.GET_MOD_CONFIG_VERSION, msgBuf);
	}

	public byte getGroupNumber() {
		return getByte(0);
	}

	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer();

		buf.append(super.toString());
		buf.append(", GroupNumber=" + getGroupNumber());
		// Base and slot have no getters, so bytes 1 and 2 are read directly here.
		buf.append(", BaseNumber=" + getByte(1));
		buf.append(", SlotNumber=" + getByte(2));

		return buf.toString();
	}

	/**
	 * Each int is cut to its low byte, so a slot of 300 is stored as 44. The checksum is updated
	 * once, after all three bytes are set.
	 */
	private void setAddress(final int groupNumber, final int baseNumber, final int slotNumber) {
		setByte(0, (byte) groupNumber);
		setByte(1, (byte) baseNumber);
		setByte(2, (byte) slotNumber);
		updateChecksum();
	}
}
