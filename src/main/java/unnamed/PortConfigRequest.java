/*
 * Builds an outgoing port config request from a group, base, slot, network interface id and a
 * flags int. A second constructor instead wraps a received buffer with the same code. The private
 * setters each write one fixed offset, and the getters and toString read the same offsets back.
 * Bytes 0 to 3 hold the address and interface id, and the flags int starts at offset 4, which fits
 * the size 8 given to the base constructor.
 */
package unnamed;

public class PortConfigRequest extends Message implements Message.MessageType {
	public PortConfigRequest(final byte groupNumber, final byte baseNumber, final byte slotNumber,
	                         final byte networkInterfaceId, final int flags) {
		super(MessageCode.GET_PORT_CONFIG, 8);

		setFields(groupNumber, baseNumber, slotNumber, networkInterfaceId, flags);
	}

	public PortConfigRequest(final byte[] msgBuf) {
		super(MessageCode.GET_PORT_CONFIG, msgBuf);
	}

	public byte getGroupNumber() {
		return getByte(0);
	}
	public byte getBaseNumber() {
		return getByte(1);
	}
	public byte getSlotNumber() {
		return getByte(2);
	}
	/**
	 * Returns the networkInterfaceId given to the constructor, stored at offset 3.
	 */
	public byte getPortId() {
		return getByte(3);
	}

	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer();

		buf.append(super.toString());
		buf.append(", groupNumber=");
		buf.append(getGroupNumber());
		buf.append(", baseNumber=");
		buf.append(getBaseNumber());
		buf.append(", slotNumber=");
		buf.append(getSlotNumber());
		buf.append(", portId=");
		buf.append(getPortId());

		return buf.toString();
	}

	/**
	 * updateChecksum runs after all five fields are written, so it sees their final values. The
	 * single setters do not call it themselves.
	 */
	private void setFields(final byte groupNumber, final byte baseNumber, final byte slotNumber,
	                       final byte networkInterfaceId, final int flags) {
		setGroup(groupNumber);
		setBase(baseNumber);
		setSlot(slotNumber);
		setPort(networkInterfaceId);
		setFlags(flags);
		updateChecksum();
	}
	private void setGroup(final byte groupNumber) {
		setByte(0, groupNumber);
	}
	private void setBase(final byte baseNumber) {
		setByte(1, baseNumber);
	}
	private void setSlot(final byte slotNumber) {
		setByte(2, slotNumber);
	}
	private void setPort(final byte networkInterfaceId) {
		setByte(3, networkInterfaceId);
	}
	/**
	 * The flags have no getter, and toString does not show them.
	 */
	private void setFlags(final int flags) {
		setInt(4, flags);
	}
}
