package com.renlalio.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

import unnamed.ConnectionRegistry;
import unnamed.CryptoUtil;

/**
 * Account represents user level authorization data
 * for a project.
 */
public class UserAccount implements Serializable, Cloneable
{
    /** Roles with a short description and a detailed tool tip. */
    public static enum Role
    {
        FULL("Full Control", "All rights"),
        READ_WRITE_MODIFY("Full Monitor", "Data view read, write and change, no project change, copy, save or transfer"),
        READ_WRITE("Limited Monitor", "Data view read and write, no project change, copy, save or transfer"),
        READ_MODIFY("Read Only", "Data view read and change, no project change, copy, save or transfer");

        // member fields and constructor
        private String desc;
        private String toolTip;

        private Role(String desc, String toolTip)
        {   this.desc = desc;
            this.toolTip = toolTip;
        }
        public String getDesc() { return desc; }
        public String getToolTip() { return toolTip; }
    }

    private String userName = "User 1";
    private String password;
    /**
     * For example, the default 3 (1 | 2) grants both upload and download, and 2 grants download
     * only.
     */
    private int accessMode  = 3;                                        // bit 1: upload, bit 2: download
    private Role role = Role.FULL;
    private boolean systemSettings = true;                              // whether role can view system settings
    private boolean passwordBypass = false;

    /**
     * Insertion order matters: recoveryAnswerHash picks a question by its position in this map.
     */
    private Map<String, String> securityQuestions = new LinkedHashMap<>(); // encrypted answers, with questions as key

    public UserAccount() {}

    /**
     * Copies neither passwordBypass nor securityQuestions, so the new account has bypass off and
     * an empty question map. baseClone relies on this.
     */
    public UserAccount(UserAccount inval)
    {
        userName   = inval.userName; password = inval.password;
        accessMode = inval.accessMode;
        role = inval.role;
        systemSettings = inval.systemSettings;
    }

    @XmlElement(name="N")  public String getUserName() { return userName; }
    @XmlElement(name="P")  public String getPassword() { return password; }
    @XmlElement(name="M")  public int getAccessMode() { return accessMode; }
    /**
     * The role is persisted as its ordinal. Reordering or inserting Role constants changes the
     * meaning of stored files.
     */
    @XmlElement(name="R")  public int getRole() { return role.ordinal(); }
    @XmlElement(name="S")  public boolean getSystemSettings() { return systemSettings; }
    @XmlElement(name="B")  public boolean isPasswordBypass() { return passwordBypass; }
    @XmlElement(name="Q")  public Map<String, String> getSecurityQuestions() { return securityQuestions; }

    /** The user logged in to the connected CPU: the current user of its account list, or null. */
    public static UserAccount currentUser()
    {   UserAccountList list = ConnectionRegistry.getInstance().getUserAccounts();
        return list == null ? null : list.getCurrentUser();
    }

    public void setUserName(String inval) { userName = inval; }
    public void setPassword(String inval) { password = inval; }
    public void setAccessMode(int inval) { accessMode = inval; }
    /**
     * Only ordinals 0 to 3 are accepted; any other value throws ArrayIndexOutOfBoundsException.
     */
    public void setRole(int inval) { role = Role.values()[inval]; }
    public void setSystemSettings(boolean inval) { systemSettings = inval; }
    public void setSecurityQuestions(Map<String, String> inval) { securityQuestions = inval; }
    public void setPasswordBypass(boolean inval) { passwordBypass = inval; }

    public boolean canUpload() { return (getAccessMode() & 1) > 0; }
    public boolean canMonitor() { return canUpload(); }                 // monitoring follows the upload right
    public boolean canDownload() { return (getAccessMode() & 2) > 0; }

    // role and systemSettings
    public Role getRoleEnum() { return role; }
    /**
     * FULL never gets the suffix because allowsSystemSettings is true for FULL anyway. For
     * example, READ_WRITE with systemSettings gives "Limited Monitor w/System".
     */
    public String getRoleDesc()
    {   return role == null ? "No Security" : role.getDesc() + ((systemSettings && role != Role.FULL) ? " w/System" : "");
    }
    public String getRoleToolTip()
    {   return role == null ? null : role.getToolTip() + ((systemSettings && role != Role.FULL) ? ", with system settings" : "");
    }
    public boolean allowsDataViewWrite()
    {   return EnumSet.of(Role.FULL, Role.READ_WRITE_MODIFY, Role.READ_WRITE).contains(role);
    }
    public boolean allowsGeneralWrite()
    {   return role == Role.FULL;
    }
    /**
     * FULL passes whatever systemSettings holds. Every other role depends on the flag alone.
     */
    public boolean allowsSystemSettings()
    {   return systemSettings || EnumSet.of(Role.FULL).contains(role);
    }
    public boolean allowsDataViewChange()
    {   return EnumSet.of(Role.FULL, Role.READ_WRITE_MODIFY, Role.READ_MODIFY).contains(role);
    }
    public boolean allowsProjectChange()
    {   return role == Role.FULL;
    }

    /**
     * Compares only the name and the stored (encrypted) password string. This account's name and
     * password must be non-null, or equals throws.
     */
    public boolean matches(UserAccount other)
    {   return other != null &&                                         // reject null
            this.userName.equals(other.userName) &&                     // same user name AND
            this.password.equals(other.password);                       // same encrypted password
    }

    // Security recovery support methods:
    public List<Map.Entry<String, String>> getSecurityQuestionList()
    {   return new ArrayList<>(securityQuestions.entrySet());
    }
    
    /** Decrypts the stored password using the login attempt as key.
     *  @param answer The password login attempt.
     *  @return The decrypted bytes if the attempt works as key, else null. */
    byte[] passwordHash(String answer)
    {   return digest(password, answer);
    }
    
    /** Decrypts the stored answer of the given question using the lower-cased
     * recovery answer as key.
     * @param question The question index to recover on.
     * @param recoveryAnswer The answer given to the question.
     * @return The decrypted bytes if the answer works as key, else null
     * (also when the index is past the last question). */
    byte[] recoveryAnswerHash(int question, String recoveryAnswer)
    {   return question < securityQuestions.size() ?
            digest(getSecurityQuestionList().get(question).getValue(), recoveryAnswer.toLowerCase()) : null;
    }
    
    /** Decrypts "encodedPass" with "answer" as key; returns null on any failure. */ 
    private byte[] digest(String encodedPass, String answer)
    {   try { return CryptoUtil.decrypt(encodedPass, answer); }
        catch (Exception e) { return null; }                            // answer did not work as key
    }

    @Override public String toString()
    {
        StringBuffer buff = new StringBuffer();

        buff.append("userName=");         buff.append(userName);
        buff.append(" ,password=");        buff.append(password);

        return buff.toString();
    }

    /**
     * Unlike the copy constructor, this copies every field. The question map is refilled in place,
     * so anyone holding this account's map sees the new entries.
     */
    public void copy(UserAccount other)
    {
        userName   = other.userName;
        password   = other.password;
        accessMode = other.accessMode;
        role = other.role;
        systemSettings = other.systemSettings;
        passwordBypass = other.passwordBypass;
        securityQuestions.clear(); securityQuestions.putAll(other.securityQuestions);
    }

    @Override public UserAccount clone()
    {
        try
        {   UserAccount out = (UserAccount) super.clone();
            // The map must be a HashMap, which includes the default LinkedHashMap. A map of
            // another type set through setSecurityQuestions throws ClassCastException. The clone
            // keeps the runtime type and order; its string keys and values are shared.
            out.securityQuestions = (Map) ((HashMap)out.securityQuestions).clone(); // defensive copy
            return out;
        }
        catch (CloneNotSupportedException exc) {}                       // cannot happen
        throw new InternalError();
    }

    @Override public int hashCode()
    {
        // Because + binds tighter than ^, this is name ^ password ^ accessMode ^ (2 * ordinal +
        // flags + map hash). It uses only fields that equals compares, so equal accounts hash
        // equally. Name, password and role must be non-null.
        return (userName.hashCode() ^
                           password.hashCode() ^
             accessMode ^
         role.ordinal() + role.ordinal() +
         (systemSettings ? 0 : 1) +
         (passwordBypass ? 0 : 1) + securityQuestions.hashCode());
    }

    /**
     * Compares all fields, including bypass and questions. matches compares only name and
     * password.
     */
    @Override public boolean equals(Object other)
    {   return (other == this) ||
         (other instanceof UserAccount) &&
         (userName.equals(((UserAccount)other).userName) &&
          password.equals(((UserAccount)other).password) &&
           accessMode == ((UserAccount)other).accessMode &&
            role == ((UserAccount)other).role &&
            systemSettings == ((UserAccount)other).systemSettings &&
            passwordBypass == ((UserAccount)other).passwordBypass &&
            securityQuestions.equals(((UserAccount)other).securityQuestions));
    }
}
