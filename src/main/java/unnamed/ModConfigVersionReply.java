/*
 * Wraps a received config version reply and reads its fields at fixed offsets. The group, base and
 * slot are in bytes 0 to 2, and the version is an int from offset 4.
 */
package unnamed;

public class ModConfigVersionReply extends Message implements Message.MessagePayload {
	public ModConfigVersionReply(final byte[] msgBuf) {
		super(MessageCode.GET_MOD_CONFIG_VERSION, msgBuf);
	}

	public int getGroupNumber() {
		// The byte is widened to int with its sign, so a stored 0xC8 reads as -56.
		return getByte(0);
	}
	public int getBaseNumber() {
		return getByte(1);
	}
	public int getSlotNumber() {
		return getByte(2);
	}
	public int getConfigVersion() {
		return getInt(4);
	}

	@Override
	public String toString() {
		final StringBuffer buf = new StringBuffer();

		buf.append(super.toString());
		buf.append(", groupNumber=" + getGroupNumber());
		buf.append(", baseNumber=" + getBaseNumber());
		buf.append(", slotNumber=" + getSlotNumber());
		buf.append(", configVersion=" + getConfigVersion());

		return buf.toString();
	}
}
