/*
 * Describes one device link: its kind, status, hardware identity, access address and port, and a
 * map of numbered network profiles. Address, mask, gateway, MAC and DHCP are read from the profile
 * selected by profileIndex. Remote links are kept as comma-separated lines in a text file:
 * saveToFile writes toRecord for each link, and loadFromFile rebuilds links through parseLine,
 * keeping only those with an access address. Kind 1 records hold address and port, while kind 2
 * records add company, agent and API version. Equality, hashing and ordering all build on
 * getEffectiveType, linkKind and getSortKey.
 */
package com.renlalio.comm.data;

import com.renlalio.data.AddressUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import unnamed.Defaults;

public class ProjectLink implements Cloneable, Comparable
{
	/**
	 * Read once when the class loads; each constructor starts portNumber from it, and parseLine
	 * falls back to it when no valid port is given.
	 */
	public static int defaultPort = Defaults.getDefaultPort();
	private int portType = 1;
	private int linkKind = 0;
	/**
	 * Starts at 7, which getStatusText shows as "Browsing...".
	 */
	private int status = 7;
	private String cpuModel = "";
	private String productName = "";
	private String displayName = "";
	private int addressMode = 0;
	private int vendorId = -1;
	private int productId = -1;
	private int subPort = -1;
	private int networkKind = 0;
	private String interfaceName = "";
	private int versionMajor = 0;
	private int versionMinor = 0;
	private int versionPatch = 0;
	/**
	 * Key into entries used by every single-profile getter; it starts at 1, the first key
	 * loadEntries assigns.
	 */
	private int profileIndex = 1;
	private int linkRevision = 1;
	/**
	 * Profile number to settings. The copy constructor, setEntries and copyFrom share the map
	 * itself; only copy() builds a new map with copied entries.
	 */
	private Map<Integer, PortEntry> entries = new HashMap();
	private String mgmtIpAddress = "";
	private String mgmtPartNumber = "";
	private String accessIpAddress = "";
	private String accessNotes = "";
	private int usbId = 0;
	private int bandwidth = 0;
	private int firmwareMode = 0;
	private int revision = 0;
	private int portNumber;
	private int projectVersion;
	/**
	 * Raw value; getFirmwareVersion clears bits 0x80 and 0x8000 from it before it is used as a
	 * version.
	 */
	private int firmwareFlags;
	private byte[] rawData;
	private AdcCompany company;
	private AdcAgent agent;
	/**
	 * When set, the interface name and sort key read "SIM" and isSameAsMgmt is always true.
	 */
	private boolean simMode;

	/**
	 * Returns a file inside a folder under the user's home directory. The folder is not created
	 * here; saveToFile creates it.
	 */
	public static File defaultFile()
	{
		File dir = new File(System.getProperty("user.home"), ".P3000");
		return new File(dir, "user_ip");
	}
	
	/**
	 * Reads the file as UTF-8 a line at a time, skipping lines that are blank or start with #
	 * after trimming. When the first field does not normalize to an address, the access address
	 * stays empty and the link is not added. A missing file raises FileNotFoundException from
	 * FileReader, and a non-numeric seventh field throws NumberFormatException out of this method.
	 */
	public static List<ProjectLink> loadFromFile(File file)
			throws IOException
			{
		List<ProjectLink> links = new ArrayList();
		try (BufferedReader in = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = in.readLine()) != null)
			{
				line = line.trim();
				if (!line.isEmpty()) {
					if (!line.startsWith("#"))
					{
						ProjectLink link = new ProjectLink();
						link.parseLine(line);
						if (!link.getAccessIpAddress().isEmpty()) {
							links.add(link);
						}
					}
				}
			}
		}
		return links;
			}

	/**
	 * Overwrites the file with a two-line header, then one record per link. Links of kind 0 are
	 * not written. The file's folder is created when missing.
	 */
	public static void saveToFile(File file, List<? extends ProjectLink> links)
			throws IOException
			{
		// getAbsoluteFile keeps getParentFile from being null for a bare file name; mkdirs does
		// nothing when the folder already exists.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8)) {
			out.println("# [Remote] IP Address,Port Number");
			out.println("# [VPN] IP Address,Port Number,Company ID,Company Name,Agent ID,Agent Name,API Version");
			for (ProjectLink link : links) {
				if (link.getLinkKind() != 0) {
					out.println(link.toRecord());
				}
			}
		}
			}

	public ProjectLink() {
		this.portNumber = defaultPort;
		this.simMode = false;
	}

	/**
	 * Assigns every field directly, so the entries map, raw byte array, company and agent are the
	 * same objects as in other, and changes through one link show in both. copy() instead gives
	 * the new link its own map of copied entries.
	 */
	public ProjectLink(ProjectLink other)
	{
		this.portNumber = defaultPort;

		this.simMode = false;

		this.portType = other.portType;
		this.linkKind = other.linkKind;
		this.status = other.status;
		this.productName = other.productName;
		this.displayName = other.displayName;
		this.cpuModel = other.cpuModel;
		this.addressMode = other.addressMode;
		this.vendorId = other.vendorId;
		this.productId = other.productId;
		this.subPort = other.subPort;
		this.networkKind = other.networkKind;
		this.interfaceName = other.interfaceName;
		this.versionMajor = other.versionMajor;
		this.versionMinor = other.versionMinor;
		this.versionPatch = other.versionPatch;
		this.profileIndex = other.profileIndex;
		this.linkRevision = other.linkRevision;
		this.entries = other.entries;

		this.mgmtIpAddress = other.mgmtIpAddress;
		this.mgmtPartNumber = other.mgmtPartNumber;
		this.accessIpAddress = other.accessIpAddress;
		this.accessNotes = other.accessNotes;
		this.usbId = other.usbId;
		this.bandwidth = other.bandwidth;
		this.firmwareMode = other.firmwareMode;
		this.revision = other.revision;
		this.portNumber = other.portNumber;

		this.projectVersion = other.projectVersion;
		this.firmwareFlags = other.firmwareFlags;
		this.rawData = other.rawData;
		this.company = other.company;
		this.agent = other.agent;

		this.simMode = other.simMode;
	}

	/**
	 * Only the port type is set; every other field keeps its default.
	 */
	public ProjectLink(int portType)
	{
		this.portNumber = defaultPort;
		this.simMode = false;
		setPortType(portType);
	}

	public int getPortType()
	{
		return this.portType;
	}
	public int getEffectiveType() {
		// A link of type 0 is always type 0. Otherwise the selected profile decides, giving 0 when
		// its flags have bit 0x4, and a missing profile gives 1. E.g. portType 1 with a profile
		// whose flags are 0x04 gives 0.
		return this.portType == 0 ? 0 : lookup(e -> e.getPortType(), this.profileIndex, 1);
	}
	public int getLinkKind() { return this.linkKind; }

	public boolean isDhcpMode() {
		// False when the selected profile has no entry.
		return lookup(e -> e.isDhcp(), this.profileIndex, false);
	}

	public int getStatus() { return this.status; }

	public String getCpuModel() {
		return this.cpuModel;
	}

	/**
	 * Like the other selected-profile getters, this reads through lookup and returns an empty
	 * string when the profile has no entry.
	 */
	public String getMacAddress() {
		return lookup(e -> e.getMacAddress(), this.profileIndex, "");
	}
	public String getIpAddress() {
		return lookup(e -> e.getIpAddress(), this.profileIndex, "");
	}

	public String getSubnetMask() {
		return lookup(e -> e.getSubnetMask(), this.profileIndex, "");
	}

	public String getDefaultGateway() {
		return lookup(e -> e.getGateway(), this.profileIndex, "");
	}

	public String getProductName() { return this.productName; }

	public String getDisplayName() {
		return this.displayName;
	}
	public int getVendorId() { return this.vendorId; }

	public int getFirmwareMode() {
		return this.firmwareMode;
	}
	public int getProductId() { return this.productId; }

	public int getSubPort() {
		return this.subPort;
	}

	public int getNetworkKind()
	{
		return this.networkKind;
	}

	public String getInterfaceName() {
		// Reports "SIM" while simMode is set, whatever interfaceName holds, so copyFrom copies
		// "SIM" from a simulated source.
		return this.simMode ? "SIM" : this.interfaceName;
	}
	public int[] getVersion() {
		// Builds a new array on each call, so callers may change it without touching this link.
		return new int[] { this.versionMajor, this.versionMinor, this.versionPatch };
	}
	public String getMgmtIpAddress() {
		return this.mgmtIpAddress;
	}

	public String getMgmtPartNumber()
	{
		return this.mgmtPartNumber;
	}

	public int getRevision() {
		return this.revision;
	}

	public String getAccessIpAddress()
	{
		return this.accessIpAddress;
	}

	public String getAccessNotes() {
		return this.accessNotes;
	}

	public int getUsbId() {
		return this.usbId;
	}

	public int getBandwidth() {
		return this.bandwidth;
	}

	public int getPortNumber() {
		return this.portNumber;
	}

	public int getProfileIndex() {
		return this.profileIndex;
	}

	public int getLinkRevision() {
		return this.linkRevision;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<Integer, PortEntry> getEntries() {
		return this.entries;
	}

	public AdcCompany getCompany() {
		return this.company;
	}

	public AdcAgent getAgent() {
		return this.agent;
	}

	public void setPortType(int portType) {
		this.portType = portType;
	}

	public void setLinkKind(int linkKind) {
		this.linkKind = linkKind;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setCpuModel(String cpuModel) {
		this.cpuModel = cpuModel;
	}

	public void setIpAddress(String ipAddress) {
		// Writes into the selected profile, creating a blank entry for it when missing; a null
		// address is stored as an empty string.
		getOrCreateEntry(this.profileIndex).setIpAddress(ipAddress);
	}

	public void setSimMode(boolean simMode) {
		this.simMode = simMode;
	}

	/**
	 * A new blank entry has empty strings and flags 0, which makes it type 1 and visible until its
	 * flags change.
	 */
	private PortEntry getOrCreateEntry(int profile) {
		PortEntry entry = this.entries.get(profile);
		if (entry == null) {
			entry = new PortEntry();

			this.entries.put(Integer.valueOf(profile), entry);
		}
		return entry;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setAddressMode(int addressMode) {
		this.addressMode = addressMode;
	}

	public void setVendorId(int vendorId) {
		this.vendorId = vendorId;
	}

	public void setFirmwareMode(int firmwareMode) {
		this.firmwareMode = firmwareMode;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public void setSubPort(int subPort) {
		this.subPort = subPort;
	}

	public void setNetworkKind(int networkKind) {
		this.networkKind = networkKind;
	}

	public void setInterfaceName(String s) {
		this.interfaceName = s;
	}

	public void setVersion(int[] version) {
		// Anything but a three-element array is ignored and the current version kept.
		if ((version != null) && (version.length == 3)) {
			this.versionMajor = version[0];
			this.versionMinor = version[1];
			this.versionPatch = version[2];
		}
	}

	public void setMgmtIpAddress(String ip) {
		this.mgmtIpAddress = ip;
	}

	public void setMgmtPartNumber(String mgmtPartNumber) {
		this.mgmtPartNumber = mgmtPartNumber;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public void setAccessIpAddress(String accessipAddress) {
		this.accessIpAddress = accessipAddress;
	}

	public void setAccessNotes(String notes) {
		this.accessNotes = notes;
	}

	public void setUsbId(int usbId) {
		this.usbId = usbId;
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}

	public void setProfileIndex(int profileIndex) {
		this.profileIndex = profileIndex;
	}

	public void setLinkRevision(int revision)
	{
		this.linkRevision = revision;
	}

	/**
	 * Stores the given map itself, so later changes to it are seen by this link.
	 */
	public void setEntries(Map<Integer, PortEntry> entries) {
		this.entries = entries;
	}

	/**
	 * Each inner vector becomes one profile keyed from 1 in order, so two rows give keys 1 and 2.
	 * Elements 0-3 are the ip, mask, gateway and MAC strings, element 4 the Integer flags, and
	 * elements 5 and 6 an optional tag and comment. Null or empty input leaves the current entries
	 * untouched, and any other input replaces the whole map. A row with fewer than five elements,
	 * or with elements of other types, throws.
	 */
	public void loadEntries(Vector<Vector<?>> data) {
		if ((data == null) || (data.isEmpty()))
			return;
		setEntries(IntStream.range(0, data.size()).boxed().collect(Collectors.toMap(n -> n + 1, n -> {
			Vector profile = data.get(n);

			return new PortEntry((String)profile.get(0), (String)profile.get(1), (String)profile.get(2), (String)profile.get(3), ((Integer)profile.get(4)).intValue(), profile.size() > 5 ? (String)profile.get(5) : "", profile.size() > 6 ? (String)profile.get(6) : "");
		})));
	}

	public void setProjectVersion(int version) {
		this.projectVersion = version;
	}

	public void setRawData(byte[] data) {
		this.rawData = data;
	}

	public int getFirmwareVersion() {
		// Clears bits 0x80 and 0x8000 of firmwareFlags; PortKey compares the result against a
		// VersionId.
		return this.firmwareFlags & 0xFFFF7F7F;
	}

	public void setFirmwareFlags(int flags) {
		this.firmwareFlags = flags;
	}

	public void setCompany(AdcCompany company) {
		this.company = company;
	}

	public void setAgent(AdcAgent agent) {
		this.agent = agent;
	}

	public String getTypeLabel() {
		// The type name gets a # appended when markIfAmbiguous finds the selected profile's
		// address differing from the management address.
		return markIfAmbiguous(getTypeName());
	}

	public String getFullLabel() {
		return getTypeLabel() + "(" + this.displayName + ")";
	}

	public boolean isSameAsMgmt() {
		String ipAddress = getIpAddress();
		// True in simulation mode or when the selected profile has no address; otherwise the
		// profile address must equal mgmtIpAddress as a string.
		return this.simMode ? true : ipAddress.isEmpty() ? true : this.mgmtIpAddress.equals(ipAddress);
	}

	public List<Integer> getSortedLinkKeys() {
		// Profile numbers in ascending order, leaving out profiles of type 0 (flag 0x4); hidden
		// profiles are still included.
		return this.entries.keySet().stream().sorted().filter(profile -> this.entries.get(profile).getPortType() != 0).collect(Collectors.toList());
	}

	public String getVpnLabel() {
		// Kind 2 reads the company and agent names, so both must be set. The trailing space is
		// added before the # mark, e.g. "USB " or "USB #".
		return markIfAmbiguous((getLinkKind() == 2 ? "VPN[" + this.company.getName() + "/" + this.agent.getName() + "]" : getEffectiveType() == 0 ? "USB" : "Ethernet") + " ");
	}

	public String getStatusText(boolean present) {
		// Codes 0, 2, 3, 4, 5, 6, 7 and 9 map to fixed texts. Any other status, such as 1 or 8,
		// reads "Connected" when present is true and "Busy" otherwise.
		return this.status == 0 ? "Available" : this.status == 2 ? "Missing" : this.status == 9 ? "Disconnected" : this.status == 3 ? "Not Connectable" : this.status == 4 ? "Not Supported" : this.status == 6 ? "Network Error" : this.status == 7 ? "Browsing..." : this.status == 5 ? "Device Error" : present ? "Connected" : "Busy";
	}

	public int getGroupCount()
	{
		return 3;
	}

	public int getSlotsPerGroup() {
		return 3;
	}

	public int getSlotCount() {
		// 3 groups times (3 slots + 1) gives 12.
		return getGroupCount() * (getSlotsPerGroup() + 1);
	}

	public int getBaseCount() {
		return 3;
	}

	/**
	 * A link in this version keeps no extension modules, so the count is 0.
	 */
	public int getExtensionCount() {
		return 0;
	}

	public String getSortKey() {
		// For type 1 the key is the access address, with ":port" appended only for kind 1; e.g.
		// kind 1 on port 5000 gives the address followed by ":5000". Other types use the address
		// of the lowest-numbered profile that is not type 0, or an empty string when there is
		// none.
		if (this.simMode) {
			return "SIM";
		}
		if (getEffectiveType() == 1) {
			return this.accessIpAddress + (this.linkKind == 1 ? ":" + this.portNumber : "");
		}
		List<Integer> profiles = getSortedLinkKeys();
		return profiles.isEmpty() ? "" : lookup(e -> e.getIpAddress(), profiles.get(0), "");
	}

	public boolean isSim() {
		return this.simMode;
	}

	public String toRecord() {
		// Kind 2 writes seven fields in the order parseLine reads them: address, port, company id
		// and name, agent id and name, and the agent's version as the API version. Other kinds
		// write address and port only. Names must hold no comma, since parseLine splits on commas.
		if (getLinkKind() == 2) {
			return getAccessIpAddress() + "," + getPortNumber() + "," + this.company.getPublicId() + "," + this.company.getName() + "," + this.agent.getPublicId() + "," + this.agent.getName() + "," + this.agent.getSourceVersion();
		}
		return this.accessIpAddress + "," + this.portNumber;
	}

	public void parseLine(String line)
	{
		String[] values = line.split(",");

		this.portType = 1;

		if (values != null) {
			if (values.length > 0) {
				// Any parsed line becomes kind 1, even when its address is rejected; six or more
				// fields raise it to kind 2 below.
				this.linkKind = 1;

				String ip = AddressUtils.normalize(values[0]);
				if (ip != null) {
					this.accessIpAddress = ip;

					this.portNumber = defaultPort;
					if (values.length > 1) {
						try {
							int n = -1;
							// Ports that are zero, negative or not numbers keep defaultPort; e.g.
							// "0" or "x" leaves the default and "5000" sets 5000.
							if ((n = Integer.valueOf(values[1]).intValue()) > 0) {
								this.portNumber = n;
							}
						} catch (NumberFormatException e) {
						}
					}
				}
				// Six fields give kind 2 with version 1, and a seventh sets the version for both
				// company and agent. The company and agent are filled even when the address was
				// rejected.
				if (values.length >= 6)
				{
					setLinkKind(2);

					int version = values.length >= 7 ? Integer.parseInt(values[6]) : 1;

					AdcCompany company = new AdcCompany();
					company.setPublicId(values[2]);
					company.setName(values[3]);
					company.setSourceVersion(version);
					this.company = company;

					AdcAgent agent = new AdcAgent();
					agent.setPublicId(values[4]);
					agent.setName(values[5]);
					agent.setSourceVersion(version);
					this.agent = agent;
				}
			}
		}
	}

	/**
	 * Orders by effective type ascending, then by link kind descending (2 before 1 before 0), then
	 * by sort key, then by company and agent. A null company or agent on this side, or the same
	 * object on both sides, counts as equal for that step, and the first non-zero step decides.
	 */
	public int compareLinks(ProjectLink other) {
		int cmp = 0;

		int thisType = getEffectiveType();
		int otherType = other.getEffectiveType();
		if (thisType != otherType) {
			return thisType - otherType;
		}

		if (this.linkKind != other.linkKind) {
			return -this.linkKind + other.linkKind;
		}

		if ((cmp = getSortKey().compareTo(other.getSortKey())) == 0
				&& (this.company == null || this.company == other.company || (cmp = this.company.compareTo(other.company)) == 0)
				&& (this.agent == null || this.agent == other.agent || (cmp = this.agent.compareTo(other.agent)) == 0)) {
			return 0;
		}

		return cmp;
	}

	/**
	 * Built from the same parts compareLinks uses. Kind 2 also mixes in the company and agent
	 * public ids, so both must be set. Links of effective type 0 all hash alike, as equals matches
	 * them by kind or MAC alone.
	 */
	public int hashCode()
	{
		return getEffectiveType() == 0 ? 0 : 7 * getEffectiveType() + 17 * getLinkKind() + 23 * getSortKey().hashCode() + (getLinkKind() != 2 ? 0 : 3 * (this.company.getPublicId() + this.agent.getPublicId()).hashCode());
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof ProjectLink)) {
			return false;
		}
		ProjectLink other = (ProjectLink)obj;
		// For types other than 0 both tests must pass. E.g. two kind-1 links of effective type 1
		// with the same access address and port are equal even with different MACs: the kind test
		// passes and compareLinks returns 0.
		return ((this.linkKind != 0) && (this.linkKind == other.linkKind) || getMacAddress().equals(other.getMacAddress())) && ((getEffectiveType() == 0) && (other.getEffectiveType() == 0) || compareLinks(other) == 0);
	}

	public ProjectLink copy()
	{
		try {
			// super.clone copies fields shallowly; only the entries map is rebuilt with copied
			// PortEntry objects, while rawData, company and agent stay shared.
			ProjectLink other = (ProjectLink)super.clone();
			other.entries = new HashMap();
			for (Map.Entry<Integer, PortEntry> entry : this.entries.entrySet()) {
				other.entries.put(entry.getKey(), entry.getValue().copy());
			}
			return other;
		} catch (Exception e) {
			throw new InternalError();
		}
	}

	/**
	 * Copies status, identity, version, profile and entry fields from source. It keeps this link's
	 * port type, kind, address mode, sub port, access address, port, firmware fields, company,
	 * agent and simMode, and shares the source's entries map rather than copying it.
	 */
	public void copyFrom(ProjectLink source)
	{
		setUsbId(source.getUsbId());
		setBandwidth(source.getBandwidth());
		setMgmtIpAddress(source.getMgmtIpAddress());
		setRevision(source.getRevision());
		setAccessNotes(source.getAccessNotes());
		setCpuModel(source.getCpuModel());
		setVendorId(source.getVendorId());

		setProductId(source.getProductId());
		setNetworkKind(source.getNetworkKind());
		setProductName(source.getProductName());
		setDisplayName(source.getDisplayName());
		setInterfaceName(source.getInterfaceName());
		setMgmtPartNumber(source.getMgmtPartNumber());
		setVersion(source.getVersion());
		setStatus(source.getStatus());
		setProfileIndex(source.getProfileIndex());
		setLinkRevision(source.getLinkRevision());
		setEntries(source.getEntries());
	}

	public boolean isUsbPort() {
		// Tests the stored portType only; getEffectiveType can still be 0 for a type-1 link whose
		// profile has flag 0x4.
		return this.portType == 0;
	}

	public boolean hasFirmwareBit2() {
		// Bits 0x1, 0x2 and 0x4 of firmwareMode are tested independently, so several can be true
		// at once.
		return (getFirmwareMode() & 0x2) != 0;
	}

	public boolean isServiceMode() { return (getFirmwareMode() & 0x1) != 0; }

	public boolean hasFirmwareBit4() {
		return (getFirmwareMode() & 0x4) != 0;
	}

	/**
	 * These read any profile number instead of the selected one and give an empty string or false
	 * when it has no entry. getDisplayNameAt returns the entry's tag and getCpuModelAt its
	 * comment, not the link's own fields, and a null profile throws when unboxed.
	 */
	public String getIpAddressAt(Integer profile) { return lookup(e -> e.getIpAddress(), profile, ""); } 
	public String getSubnetMaskAt(Integer profile) { return lookup(e -> e.getSubnetMask(), profile, ""); } 
	public String getGatewayAt(Integer profile) { return lookup(e -> e.getGateway(), profile, ""); } 
	public boolean isDhcpAt(Integer profile) { return lookup(e -> e.isDhcp(), profile, false); } 
	public String getDisplayNameAt(Integer profile) { return lookup(e -> e.getTag(), profile, ""); } 
	public String getCpuModelAt(Integer profile) { return lookup(e -> e.getComment(), profile, ""); }

	public boolean isEntryEnabled(int profile) {
		// False for a missing profile; otherwise true unless bit 0x10 is set.
		return lookup(e -> e.isVisible(), profile, false);
	}

	public Map<Integer, PortEntry> getEnabledEntries() {
		// Returns a new map of the profiles that are neither type 0 nor hidden; the values are the
		// same PortEntry objects, not copies.
		return this.entries.entrySet().stream().filter(entry -> (entry.getValue().getPortType() != 0) && (entry.getValue().isVisible())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	public String toString() {
		// Kind 2 reads the company and agent names, so both must be set.
		return "AdcProjectLink::portType=" + getPortType() + (getPortType() == 0 ? ", usbId=" + getUsbId() : "") + ", ipAddr=" + getIpAddress() + ", subnetMask=" + getSubnetMask() + ", defaultGateway=" + getDefaultGateway() + ", dhcpMode=" + isDhcpMode() + ", macAddress=" + getMacAddress() + ", cpuModel=" + getCpuModel() + ", mgmtIpAddr=" + getMgmtIpAddress() + ", accessIpAddr=" + getAccessIpAddress() + ", mgmtPartNumber=" + getMgmtPartNumber() + ", firmwareMode=" + getFirmwareMode() + (getLinkKind() == 2 ? ", company=" + getCompany().getName() + ", agent=" + getAgent().getName() : "");
	}

	protected String markIfAmbiguous(String base)
	{
		// E.g. "USB 2.0" becomes "USB 2.0#" when the selected profile has an address that differs
		// from mgmtIpAddress.
		return (isSameAsMgmt() ? base : new StringBuilder().append(base).append("#").toString());
	}

	private String getUsbSpeedLabel() {
		// Bandwidth 0 is labelled USB 2.0 and any other value USB 1.1.
		return getBandwidth() == 0 ? "USB 2.0" : "USB 1.1";
	}

	private String getTypeName() {
		// Type 1 shows the sort key; other types show the USB speed label.
		return getEffectiveType() == 1 ? getSortKey() : getUsbSpeedLabel();
	}

	private <T> T lookup(Function<PortEntry, T> extractor, int profile, T fallback)
	{
		// Every profile getter reads through here, and a missing key returns the fallback without
		// calling the extractor.
		PortEntry entry = this.entries.get(profile);
		return entry != null ? extractor.apply(entry) : fallback;
	}

	public Object clone()
	{
		// Same as copy(), so the result has its own entries.
		return copy();
	}

	public int compareTo(Object obj)
	{
		// Throws ClassCastException for an argument that is not a ProjectLink.
		return compareLinks((ProjectLink)obj);
	}

	/**
	 * Network settings for one profile. Flag bits read here: 0x4 marks type 0, 0x10 hides the
	 * entry, 0x40 is DHCP, 0x8 is tested by isDnsFromDhcp.
	 */
	public static class PortEntry implements Cloneable {
		private String ipAddress = "";
		private String subnetMask = "";
		private String gateway = "";
		private String macAddress = "";
		private int flags = 0;
		private String tag = "";
		private String comment = "";

		/**
		 * Blank entry created by getOrCreateEntry.
		 */
		private PortEntry()
		{
		}

		/**
		 * Used by loadEntries and the copying constructor; values are stored as given.
		 */
		private PortEntry(String ipAddress, String subnetMask, String gateway, String macAddress, int flags, String tag, String comment)
		{
			this.ipAddress = ipAddress;
			this.subnetMask = subnetMask;
			this.gateway = gateway;
			this.macAddress = macAddress;
			this.flags = flags;
			this.tag = tag;
			this.comment = comment;
		}

		/**
		 * Takes the MAC and flags from source. The DHCP bit is set only when requested and source
		 * has 0x80. Bit 0x8 is kept only when both dnsFromDhcp and dhcp are requested. -9 is ~8.
		 */
		public PortEntry(PortEntry source, String ipAddress, String subnetMask, String gateway, String tag, String comment, boolean dhcp, boolean dnsFromDhcp)
		{
			this(ipAddress, subnetMask, gateway, source.macAddress, source.flags, tag, comment);
			// updateDhcp runs first, but the 0x8 test uses the requested dhcp flag, not its
			// result. E.g. source flags 0x08 without 0x80, with both requested, end with 0x40
			// clear and 0x08 set.
			updateDhcp(dhcp);
			if (dnsFromDhcp && dhcp)
				this.flags |= 8;
			else
				this.flags &= -9;
		}

		public PortEntry copy()
		{
			try
			{
				// Shallow clone; every field is a String or an int, and Strings are immutable, so
				// the copy is independent.
				return (PortEntry)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new InternalError(e);
			}
		}

		public String getIpAddress()
		{
			return this.ipAddress;
		}

		public String getSubnetMask() {
			return this.subnetMask;
		}

		public String getGateway() {
			return this.gateway;
		}

		public String getTag() {
			return this.tag;
		}

		public String getComment() {
			return this.comment;
		}

		public String getMacAddress() {
			return this.macAddress;
		}

		public int getPortType() {
			// Bit 0x4 set means type 0; e.g. flags 0x44 give type 0 with DHCP on.
			return (this.flags & 0x4) != 0 ? 0 : 1;
		}

		public boolean isDhcp() {
			return (this.flags & 0x40) != 0;
		}

		public boolean isDnsFromDhcp() {
			return (this.flags & 0x8) != 0;
		}

		private void setIpAddress(String ipAddress) {
			this.ipAddress = (ipAddress != null ? ipAddress : "");
		}

		private void updateDhcp(boolean dhcp) {
			// Sets 0x40 only when dhcp is requested and bit 0x80 is set, otherwise clears it (-65
			// is ~64). E.g. flags 0x80 with dhcp true become 0xC0.
			if ((dhcp) && ((this.flags & 0x80) != 0))
				this.flags |= 64;
			else
				this.flags &= -65;
		}

		private boolean isVisible()
		{
			return (this.flags & 0x10) == 0;
		}

		public String toString() {
			// Only the low 8 flag bits are shown in hex; e.g. flags 0x144 print as mask=0x44.
			return this.ipAddress + "/" + this.macAddress + ", mask=0x" + Integer.toHexString(this.flags & 0xFF);
		}

		public Object clone()
		{
			// Same as copy().
			return copy();
		}
	}
}
