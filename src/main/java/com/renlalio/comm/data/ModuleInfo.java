package com.renlalio.comm.data;

/**
 * What a module reports about itself: its module id and its firmware version as text
 * ("1.2.0.0").
 */
public class ModuleInfo
{
	private final int moduleId;
	private final String version;

	public ModuleInfo(int moduleId, String version)
	{
		this.moduleId = moduleId;
		this.version = version;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public String getVersion()
	{
		return version;
	}
}
