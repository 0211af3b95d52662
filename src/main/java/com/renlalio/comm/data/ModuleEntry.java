package com.renlalio.comm.data;

import com.renlalio.data.VersionId;

import java.util.Objects;

/**
 * One module of a CPU's inventory, as a row of the firmware upgrade table: its name, where it
 * sits, its module id, the firmware version it reports, the version a firmware file offers for
 * it and how its upgrade went. Entries are equal when they name the same place and module id,
 * and sort by place.
 */
public class ModuleEntry implements Comparable<ModuleEntry>
{
	/** How the module's upgrade went; the table shows the text. */
	public enum State
	{
		INITIAL(""),
		SUCCEEDED("Succeeded"),
		FAILED("Failed");

		private final String text;

		private State(String text)
		{
			this.text = text;
		}

		@Override
		public String toString()
		{
			return text;
		}
	}

	private final String moduleName;
	private final PortKey portKey;
	private final int moduleId;
	private VersionId firmwareVersion;
	private VersionId availableVersion;
	private State state;

	public ModuleEntry(String moduleName, PortKey portKey, int moduleId)
	{
		this.moduleName = moduleName;
		this.portKey = portKey;
		this.moduleId = moduleId;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public PortKey getPortKey()
	{
		return portKey;
	}

	/** The module id (module code, see ModuleCodes); 0 when the module is not known. */
	public int getModuleId()
	{
		return moduleId;
	}

	/** The version the module reports, or null before it is read. */
	public VersionId getFirmwareVersion()
	{
		return firmwareVersion;
	}

	public void setFirmwareVersion(VersionId firmwareVersion)
	{
		this.firmwareVersion = firmwareVersion;
	}

	/** The version the loaded firmware file offers for the module, or null. */
	public VersionId getAvailableVersion()
	{
		return availableVersion;
	}

	public void setAvailableVersion(VersionId availableVersion)
	{
		this.availableVersion = availableVersion;
	}

	/** Null until an upgrade includes the module. */
	public State getState()
	{
		return state;
	}

	public void setState(State state)
	{
		this.state = state;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof ModuleEntry && ((ModuleEntry)other).moduleId == moduleId
			&& Objects.equals(((ModuleEntry)other).portKey, portKey);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(portKey, moduleId);
	}

	@Override
	public int compareTo(ModuleEntry other)
	{
		int byKey = portKey.compareTo(other.portKey);
		return byKey != 0 ? byKey : Integer.compare(moduleId, other.moduleId);
	}

	@Override
	public String toString()
	{
		return moduleName + " at " + portKey;
	}
}
