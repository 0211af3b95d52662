package com.renlalio.comm.data;

/**
 * An agent of a cloud company: the VPN router in front of a CPU.
 */
public class AdcAgent implements Comparable<AdcAgent>
{
    private String publicId;
    private String name;
    private int sourceVersion = 1;

    public String getPublicId()
    {
        return publicId;
    }

    public void setPublicId(String publicId)
    {
        this.publicId = publicId;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The cloud API version the entry came from. */
    public int getSourceVersion()
    {
        return sourceVersion;
    }

    public void setSourceVersion(int sourceVersion)
    {
        this.sourceVersion = sourceVersion;
    }

    /** Orders by name, then by public id. */
    @Override
    public int compareTo(AdcAgent other)
    {
        int cmp = String.valueOf(name).compareTo(String.valueOf(other.name));
        return cmp != 0 ? cmp : String.valueOf(publicId).compareTo(String.valueOf(other.publicId));
    }

    @Override
    public String toString()
    {
        return name;
    }
}
