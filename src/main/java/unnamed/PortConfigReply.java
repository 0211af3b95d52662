/*
 * Reads a received port config reply at fixed offsets. Group, base, slot and port id are in bytes
 * 0 to 3, a status byte is at 8, and a data size is at 10. That many config bytes follow from
 * offset 12.
 */
package unnamed;

import com.renlalio.data.ByteFormat;

public class PortConfigReply extends Message implements Message.MessagePayload {
	public PortConfigReply(final byte[] msgBuf) {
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
	public byte getPortId() {
		return getByte(3);
	}
	public byte getStatus() {
		return getByte(8);
	}
	/**
	 * The value from getShort is cast to short, and getConfigData uses it as the length of the
	 * bytes it copies.
	 */
	public short getConfigDataSize() {
		return (short) getShort(10);
	}
	public byte[] getConfigData() {
		return getBytes(12, getConfigDataSize());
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
		buf.append(", status=");
		buf.append(getStatus());
		buf.append(", configDataSize=");
		buf.append(getConfigDataSize());
		buf.append(", configData=[");
		// The data is read again through getConfigDataSize, so the text shows exactly the length
		// the reply declares.
		buf.append(ByteFormat.formatBytes(getConfigData(), " ", 16));
		buf.append("]");

		return buf.toString();
	}
}
