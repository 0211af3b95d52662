/*
 * Holds two flags that gate a project's upload and download rights, and the upload flag also
 * answers monitoring queries. The can queries read through the getters, whose short XML element
 * names are what the object is bound under. Clone gives an independent copy because both fields
 * are primitives.
 */
package com.renlalio.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * Project security context holding the upload and download
 * permissions of a project.
 */
public class ProjectSecurity implements Serializable, Cloneable
{
    private boolean uploadOption   = false;                             // allowed upload and / or monitor
    private boolean downloadOption = false;                             // allowed download

    public ProjectSecurity() {}

    /**
     * Goes through the setters rather than assigning the fields directly, so a setter override
     * also applies here.
     */
    public ProjectSecurity( boolean upload, boolean download)
    {
        setUploadOption(upload); setDownloadOption(download);
    }

    @XmlElement(name="Ul") public boolean getUploadOption() { return uploadOption; }
    @XmlElement(name="Dl") public boolean getDownloadOption() { return downloadOption; }

    public void setUploadOption(  boolean inval) { uploadOption = inval; }
    public void setDownloadOption(boolean inval) { downloadOption = inval; }

    public boolean canUpload()   { return getUploadOption(); }
    public boolean canMonitor()  { return getUploadOption(); }          // monitoring follows the upload option
    public boolean canDownload() { return getDownloadOption(); }

    @Override public String toString()
    {
        StringBuffer buff = new StringBuffer();

        buff.append(", uploadOption=");     buff.append(uploadOption);
        buff.append(", downloadOption=");   buff.append(downloadOption);

        return buff.toString();
    }

    @Override public ProjectSecurity clone()
    {
        // A shallow copy suffices because the two boolean fields are copied by value.
        try { return (ProjectSecurity) super.clone(); }
        catch (CloneNotSupportedException exc) {}                      // cannot happen
        return null;
    }
}
