/*
 * Stores a version as four parts and converts it among a packed int, a byte array, dotted text and
 * display strings. The int form puts major in the top byte and build in the lowest, so the int
 * constructor and getIntValue reverse each other for parts in 0..255, and hashCode reuses that
 * value. Ordering compares part by part from major down, while equality ignores both the suffix
 * and fullFormat.
 */
package com.renlalio.data;

import java.io.Serializable;

/**
 * Version identifier made of four parts (major, minor,
 * revision, build), each one byte of an int value,
 * with an optional text suffix.
 */
public class VersionId implements Serializable, Comparable<VersionId>
{
    private int majorId = 0;
    private int minorId = 0;
    private int revisionId = 0;
    private int buildId = 0;
    private boolean    fullFormat = true;                                // else major and minor may be left out of toString()
    private String suffix    = "";
    
    public VersionId()
    {
    }
    
    public VersionId( int major, int minor, int revision, int build)
    {
        this.majorId = major;
        this.minorId = minor;
        this.revisionId = revision;
        this.buildId = build; 
    }
    
    public VersionId(int value) { this(value, true); } 
    
    public VersionId(int value, boolean isFullFormat)
    {
        // For example, 0x01020304 gives major 1, minor 2, revision 3 and build 4. Masking with
        // 0xFF keeps each part in 0..255 even when the top bit makes the int negative.
        majorId = (value >> 24)&0xFF;
        minorId = (value >> 16)&0xFF;
        revisionId = (value >> 8)&0xFF;
        buildId = value&0xFF;
        fullFormat = isFullFormat;
    }
    
    public VersionId( byte[] bytes) {this(bytes, 0); }
    
    /** Reads up to 4 bytes (major, minor, revision, build) from the given offset. **/
    public VersionId( byte[] bytes, int offset)
    {
        // Each read masks the byte to 0..255, so 0xFE becomes 254, and advances offset to the next
        // part.
        majorId = (offset < bytes.length) ? bytes[offset++]&0xFF: 0; // missing bytes default to 0
        minorId = (offset < bytes.length) ? bytes[offset++]&0xFF: 0;
        revisionId  = (offset < bytes.length) ? bytes[offset++]&0xFF: 0;
        buildId = (offset < bytes.length)? bytes[offset]&0xFF: 0;
    }

    public VersionId(String s)
    {
        // Strips the first run of digits, dots, parentheses and spaces to leave the suffix. For
        // example, "1.2.3 (4)beta" gives suffix "beta" and version "1.2.3 (4)", which splits into
        // 1, 2, 3 and 4.
        suffix = s.replaceFirst("[0-9.() ]+", "");
        String version = s.replace(suffix  , "");
        String[] items = version.split("[.() ]+");
        fullFormat = items.length > 3;
        int i = 0;
        majorId = (fullFormat)? Integer.parseInt(items[i++]): 0;
        minorId = (fullFormat)? Integer.parseInt(items[i++]): 0; 
        revisionId = Integer.parseInt(items[i++]); 
        buildId = Integer.parseInt(items[i]); 
    }

    public int getMajorId() { return majorId; }
    public int getMinorId() { return minorId; }
    public int getRevisionId() { return revisionId; }
    public int getBuildId() { return buildId; }
    public String getSuffix() { return suffix; }
    
    public void setMajorId(int value) { majorId = value; }
    public void setMinorId(int value) { minorId = value; }
    public void setRevisionId(int value) { revisionId = value; }
    public void setBuildId(int value) { buildId = value; }
    public void setSuffix(String value) { suffix = value; }

    public byte[] getBytes()
    { return new byte[] { (byte)majorId, (byte)minorId, (byte)revisionId, (byte)buildId}; }
    
    /**
     * Major shifts into the sign bit, so a major of 128 or more gives a negative value.
     */
    public int getIntValue()
    { return (majorId << 24) | (minorId << 16) | (revisionId << 8) | buildId; }
    
    @Override public int compareTo(VersionId other)
    { 
        // Returns the difference of the first part that differs, so its sign gives the order, and
        // a null argument gives the largest positive int.
        return (other == null)? 0x7FFFFFFF: 
            (majorId != other.majorId)? majorId - other.majorId: 
            (minorId != other.minorId)? minorId - other.minorId: 
            (revisionId != other.revisionId)? revisionId - other.revisionId: 
            buildId - other.buildId; 
    }
    
    public int compareToMinor(VersionId other)
    { 
        return (other == null)? 0x7FFFFFFF: 
            (majorId != other.majorId)? majorId - other.majorId: 
            minorId - other.minorId;
    } 
    
    @Override public boolean equals(Object other)
    { 
        VersionId ov;
        return (other instanceof VersionId) &&
                (ov = ((VersionId)other)).majorId == this.majorId &&
                ov.minorId == this.minorId &&
                ov.revisionId == this.revisionId &&
                ov.buildId == this.buildId;
    }

    @Override public int hashCode() { return getIntValue(); }
    
    public static VersionId valueOf(String stringValue) 
    {
        return (stringValue == null)? null : new VersionId(stringValue); 
    }
    
    public String getPresentationString()
    {
        return majorId + "." + minorId + "." + revisionId + " (" + buildId + ")" + suffix;
    }
    
    /** Gets the first "depth" parts of the version, followed by the suffix. */
    public String toString(int depth)
    {
        return ((depth > 0)? String.valueOf(majorId): "")+
               ((depth > 1)? "." + minorId: "")+
               ((depth > 2)? "." + revisionId: "")+
               ((depth > 3)? "." + buildId: "")+
                "" + suffix; 
    }   
    
    @Override public String toString()
    {
        return (( majorId == 0 && minorId == 0 && !fullFormat)? "": majorId + "." + minorId + ".")+
                 revisionId + "." + buildId + "" + suffix; 
    }   

}
