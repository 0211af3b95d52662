package unnamed;

/**
 * The data wrapper for a device event.
 */
public class EventData {
	/**
	 * The no-argument constructor leaves all three codes at 0.
	 */
	private int systemMode = 0;
	private int eventCode = 0;
	private int eventModes = 0;
	private String eventText;

/**
 * Constructor
 */
public EventData() {}

/**
 * Constructor
 * @param smode the device system mode
 * @param ecode the event code
 * @param mode the event modes
 */
public EventData(int smode, int ecode, int mode) {
	systemMode = smode;
	eventCode = ecode;
	eventModes = mode;
}

/**
 * Return the system mode
 */
public int getSystemMode() {
	return systemMode;	
}

/**
 * Return the event modes
 */
public int getEventModes() {
	return eventModes;	
}

/**
 * Convert to string
 */
@Override
public String toString() {
	StringBuffer buf = new StringBuffer();
	buf.append("systemMode="); buf.append(systemMode);
	buf.append(", eventCode="); buf.append(eventCode);
	// The modes are printed in hex, e.g. 31 prints as "eventModes=0x1f".
	buf.append(", eventModes=0x"); 
	buf.append(Integer.toHexString(eventModes));
	buf.append(", eventText="); buf.append(eventText);
	return buf.toString();
}

}
