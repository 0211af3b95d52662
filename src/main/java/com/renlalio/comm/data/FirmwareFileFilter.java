package com.renlalio.comm.data;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and module firmware files (*.fw) in a file chooser.
 */
public class FirmwareFileFilter extends FileFilter
{
	@Override
	public boolean accept(File file)
	{
		return file.isDirectory() || file.getName().toLowerCase().endsWith(".fw");
	}

	@Override
	public String getDescription()
	{
		return "Module firmware files (*.fw)";
	}
}
