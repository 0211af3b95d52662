package unnamed;

import com.renlalio.comm.data.ProjectLink;

/**
 * The wrapper for device FTP transfer request parameters.
 */
public class FtpRequestData {
	/**
	 * This is a plain holder. Setters store whatever they are given without checks.
	 */
	private ProjectLink target = null;
	private String name = null;
	private int docOption = 0;
	private int sramOption = 0;
	private boolean streamed = false;
	private boolean verified = false;
	private int transferFlags = 0;
	private int transferType = 0;
	private int transferMode = 0;
	private int transferRate = 0;
	private int initOption = 0;
	/**
	 * The version starts at 1; every other int field starts at 0.
	 */
	private int version = 1;
	private Callback callback = null;
	private String label = null;
	private String path = null;
	private boolean active = false;

/**
 * Constructor
 */
public FtpRequestData() {}

/**
 * Constructor
 * @param lnk the target project link
 * @param cb the request callback object
 */
public FtpRequestData(ProjectLink lnk, StatusHandler cb) {
	// A StatusHandler is accepted here and stored as the request's Callback.
	this.setTarget(lnk);
	this.setCallback(cb);
}

/**
 * Return the target project link
 */
public ProjectLink getTarget() {
	return target;
}

/**
 * Return the project name
 */
public String getName() {
	return name;
}

/**
 * Return the transfer option flags
 */
public int getTransferFlags() {
	return transferFlags;
}

/**
 * Return the SRAM download option
 */
public int getSramOption() {
	return sramOption;
}

/**
 * Return the transfer type
 */
public int getTransferType() {
	return transferType;
}

/**
 * Return the transfer mode
 */
public int getTransferMode() {
	return transferMode;
}

/**
 * Return the transfer rate
 */
public int getTransferRate() {
	return transferRate;
}

/**
 * Return the init option
 */
public int getInitOption() {
	return initOption;
}

/**
 * Return the local source path
 */
public String getPath() {
	return path;
}

/**
 * Return the request callback
 * @return a Callback object
 */
public Callback getCallback() {
	return callback;
}

/**
 * Set the target data
 * @param ld the project link
 */
public void setTarget(ProjectLink ld) {
	target = ld;
}

/**
 * Set the project doc option
 * @param n an option code
 */
public void setDocOption(int n) {
	docOption = n;
}

/**
 * Set the SRAM download option
 * @param n an option code
 */
public void setSramOption(int n) {
	sramOption = n;
}

/**
 * Set the transfer type
 * @param n a transfer type code
 */
public void setTransferType(int n) {
	transferType = n;
}

/**
 * Set the transfer mode
 * @param n a transfer mode code
 */
public void setTransferMode(int n) {
	transferMode = n;
}

/**
 * Set the block mode: in FTP terms the transfer mode (stream, block or compressed), so it is
 * stored as the transfer mode
 * @param n a transfer mode code
 */
public void setBlockMode(int n) {
	transferMode = n;
}

/**
 * Set the transfer rate
 * @param n a transfer rate code
 */
public void setTransferRate(int n) {
	transferRate = n;
}

/**
 * Set the transfer source path
 * @param s the local source path
 */
public void setPath(String s) {
	path = s;
}

/**
 * Set the request callback function
 * @param c the request callback object
 */
public void setCallback(Callback c) {
	// The reference is stored as given, and getCallback returns that same object.
	callback = c;
}

/**
 * Convert to string
 */
@Override
public String toString() {
	// Only the option codes are listed. Target, path, name and callback are left out.
	StringBuffer buf = new StringBuffer();
	// A fresh object prints "AdcFtpRequestdata:: docOption=0, sramOption=0, transferType=0,
	// transferMode=0, transferRate=0, initOption=0".
	buf.append("AdcFtpRequestdata");
	buf.append(":: docOption="); buf.append(docOption);
	buf.append(", sramOption="); buf.append(sramOption);
	buf.append(", transferType="); buf.append(transferType);
	buf.append(", transferMode="); buf.append(transferMode);
	buf.append(", transferRate="); buf.append(transferRate);	
	buf.append(", initOption="); buf.append(initOption);
	return buf.toString();
}

}
