package com.renlalio.comm.data;

import java.io.File;

/**
 * One file or folder of a project transfer: where it is on this machine, where it goes on the
 * CPU, and the directory of the CPU it belongs under.
 */
public class ProjectFile
{
    private final String localPath;
    private final String remotePath;
    private final String name;
    private final int index;
    private final boolean excluded;

    /**
     * @param name the CPU directory the file goes under, or null for the task's local directory
     * @param index the position of the file in its project; a negative index gives no directory
     * @param excluded true to leave the file out of the transfer
     */
    public ProjectFile(String localPath, String remotePath, String name, int index, boolean excluded)
    {
        this.localPath = localPath;
        this.remotePath = remotePath;
        this.name = name;
        this.index = index;
        this.excluded = excluded;
    }

    public String getLocalPath()
    {
        return localPath;
    }

    public String getRemotePath()
    {
        return remotePath;
    }

    public String getName()
    {
        return name;
    }

    public int getIndex()
    {
        return index;
    }

    /** The size in bytes of the local file. */
    public int getSize()
    {
        return (int)new File(localPath).length();
    }

    public boolean isExcluded()
    {
        return excluded;
    }
}
