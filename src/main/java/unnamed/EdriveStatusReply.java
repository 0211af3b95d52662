/*
 * Wraps a raw GET_EDRIVE_STATUS reply and reads two single-byte fields at fixed offsets: 0 for the
 * module id and 3 for the status. toString appends both fields to the base description.
 */
package unnamed;

/**
 * Reply to a GET_EDRIVE_STATUS request
 */
public class EdriveStatusReply extends Message implements Message.Reply
{
	public EdriveStatusReply(byte[] msg)
	{
		super(MessageType.GET_EDRIVE_STATUS, msg);
	}

	public byte getEdriveModuleId() {
		return readByte(0);
	}

	public byte getEdriveStatus() {
		return readByte(3);
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(super.toString());
		str.append(", getEdriveModuleId=");
		str.append(getEdriveModuleId());
		str.append(", getEdriveStatus=");
		str.append(getEdriveStatus());
		return str.toString();
	}
}
