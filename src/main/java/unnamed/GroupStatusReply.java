/*
 * Wraps a raw GET_GROUP_STATUS reply. The group number, base count and group status are single
 * bytes at offsets 0, 3 and 4, and the base statuses are read starting at offset 5.
 */
package unnamed;

import java.util.Arrays;

/**
 * Reply to a GET_GROUP_STATUS request
 */
public class GroupStatusReply extends Message implements Message.Reply
{
	public GroupStatusReply(byte[] msg)
	{
		super(MessageType.GET_GROUP_STATUS, msg);
	}

	public byte getGroupNumber() {
		return readByte(0);
	}

	public byte getNumOfBases() {
		return readByte(3);
	}

	public byte getGroupStatus() {
		return readByte(4);
	}
	
	/**
	 * The arguments are fixed, so the result never depends on getNumOfBases.
	 */
	public byte[] getBaseStatus() {
		return readBytes(5, 5);
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(super.toString());
		str.append(", groupNumber=");
		str.append(getGroupNumber());
		str.append(", numOfBases=");
		str.append(getNumOfBases());
		str.append(", groupStatus=");
		str.append(getGroupStatus());
		str.append(", baseStatus=");
		// Arrays.toString prints the bytes themselves, not the array's identity.
		str.append(Arrays.toString(getBaseStatus()));
		return str.toString();
	}
}
