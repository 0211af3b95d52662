package com.renlalio.data;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import unnamed.CryptoUtil;
import unnamed.AppLog;

/**
 * AccountList represents list of user level authorization data
 * for a project.
 */
@XmlRootElement(name="AList")
public class UserAccountList implements Serializable, Cloneable
{
    private String projectName;
    private int    projectVersion;
    private long   projectMagicNum;                                     // upper 32 bits hold the origin id
    private int    projectChecksum;

    private int projectLoadBlock;

    private ProjectSecurity securityContext = new ProjectSecurity();
    private Vector<UserAccount> userAccounts = new Vector<UserAccount>();
    private Vector<RuntimeMemSize> rtMemSizes = new Vector<RuntimeMemSize>();
    private int    projectDataSize;
    private int    projectSyncId;
    private List<String> hmiIpAddrs = new ArrayList<>();                // same order as hmiNames
    private List<String> hmiPartNumbers = new ArrayList<>();            // same order as hmiNames
    private List<String> hmiNames = new ArrayList<>();
    private boolean securityEnabled;
    /**
     * Transient, so Java serialization does not write the key; a deserialized list starts without
     * one.
     */
    private transient String key;                                       // key obtained from the first successful validation
    private UserAccount currentUser;                                    // currently logged in user, can be null
    
    /** Tells whether the project requires a login: security must be enabled AND
     *  the user accounts list not empty. */
    public static boolean isProjectSecure(UserAccountList accounts)
    {   if (accounts == null) return false;
        // Enabled security with an empty account list still counts as not secure.
        return accounts.isSecurityEnabled() && !accounts.getUserAccounts().isEmpty();
    }

    /** Tells whether there is no list, OR the project is not secure, OR a user is logged in. */
    public static boolean isLoggedIn(UserAccountList accounts)
    {   return accounts == null || !UserAccountList.isProjectSecure(accounts) || accounts.getCurrentUser() != null;
    }

    public UserAccountList() {}

    /**
     * The int is sign-extended. A negative magicNum such as -1 sets the upper 32 bits to ones,
     * giving origin id -1, while any positive value gives origin id 0.
     */
    public UserAccountList(int magicNum) { projectMagicNum = magicNum; }

    /** Copy constructor sharing the attributes of the given list; the current user is not copied. */
    public UserAccountList(UserAccountList inval)
    {
        projectName    = inval.projectName;  projectVersion  = inval.projectVersion;
        projectMagicNum= inval.projectMagicNum;
        projectChecksum= inval.projectChecksum;
        projectLoadBlock= inval.projectLoadBlock;
        // The context, the vectors and the HMI lists are shared, not copied, so a change made
        // through either list shows in both.
        securityContext= inval.securityContext;
        userAccounts    = inval.userAccounts;
        rtMemSizes = inval.rtMemSizes;
        projectDataSize = inval.projectDataSize;
        projectSyncId   = inval.projectSyncId;
        hmiIpAddrs      = inval.hmiIpAddrs;
        hmiPartNumbers  = inval.hmiPartNumbers;
        hmiNames        = inval.hmiNames;
        securityEnabled = inval.securityEnabled;
        // The key is carried over, so the copy is already unlocked whenever the source was.
        key = inval.key;
    }

    @XmlElement(name="Name")      public String getProjectName()      { return projectName; }
    @XmlElement(name="Ver")       public int getProjectVersion()      { return projectVersion; }
    @XmlElement(name="MagicNum")  public long getProjectMagicNum()     { return projectMagicNum; }
    @XmlElement(name="Checksum")  public int getProjectChecksum()     { return projectChecksum; }
    
    @XmlElement(name="LB")  public int getProjectLoadBlock() { return projectLoadBlock; }
    @XmlElement(name="SC")  public ProjectSecurity getSecurityContext()  { return securityContext; }

    @XmlElement(name="UA")  public Vector<UserAccount> getUserAccounts() { return userAccounts; }
    @XmlElement(name="RM")  public Vector<RuntimeMemSize> getRtMemSizes() { return rtMemSizes; }
    @XmlElement(name="DS")  public int getProjectDataSize()     { return projectDataSize; }
    @XmlElement(name="SID") public int getProjectSyncId()       { return projectSyncId; }
	@XmlElement(name="HIP") public List<String> getHmiIpAddrs() { return hmiIpAddrs; }
    @XmlElement(name="HPN") public List<String> getHmiPartNumbers() { return hmiPartNumbers; }
	@XmlElement(name="HNM") public List<String> getHmiNames() { return hmiNames; }
    
    @XmlElement(name="SEC") public boolean isSecurityEnabled() { return securityEnabled; }

    public void setProjectName(    String inval) { projectName = inval; }
    public void setProjectVersion( int inval)    { projectVersion = inval; }
    public void setProjectMagicNum(long inval)   { projectMagicNum = inval; }
    public void setProjectChecksum(int inval)    { projectChecksum = inval; }
    
    public void setProjectLoadBlock(int inval) { projectLoadBlock = inval; }
    public void setSecurityContext(ProjectSecurity inval) { securityContext = inval; }

    public void setUserAccounts(Vector<UserAccount> inval) { userAccounts = inval; }
    public void setRtMemSizes(Vector<RuntimeMemSize> inval) { rtMemSizes.addAll(inval); } // appends to the existing sizes
    public void setProjectDataSize(int inval) { projectDataSize = inval; }
    public void setProjectSyncId(int inval) { projectSyncId = inval; }
    public void setHmiIpAddrs(List<String> inval) { hmiIpAddrs = inval; }
    public void setHmiPartNumbers(List<String> inval) { hmiPartNumbers = inval; }
    public void setHmiNames(List<String> inval) { hmiNames = inval; }
    public void setSecurityEnabled(boolean inval) { securityEnabled = inval; }
    
    /**
     * Replaces the vector outright, whereas setRtMemSizes appends to the existing one.
     */
    public void setRuntimeEditMemMap(Vector<RuntimeMemSize> inval) { rtMemSizes = inval; } 

    public VersionId getVersionId()       { return new VersionId(getProjectVersion()); }
    public void setVersionId(VersionId id){ setProjectVersion(id.getIntValue()); }

    /**
     * For example, a magic number of 0x0000000500000001 gives origin id 5.
     */
    public int getProjectOriginId() { return (int)(projectMagicNum >>> 32); }
    public int sizeOfUserAccounts() { return getUserAccounts().size(); }
    /**
     * A magic number of 0 marks the list as invalid; the no-argument constructor leaves it at 0.
     */
    public boolean isValid() { return projectMagicNum != 0L; }

    public UserAccount getCurrentUser()
    {   return currentUser;
    }

    public void setCurrentUser(UserAccount user)
    {   setCurrentStates(user, null);
    }

    /** Sets currentUser. If no key is held, takes the key of the given list (if any);
     *  else clears the key when the user is cleared. */
    public void setCurrentStates(UserAccount user, UserAccountList loggedIn)
    {   currentUser = user;
        // A held key is replaced only after it has been cleared. Logging out with a null user
        // drops it, while switching to another user keeps it.
        if (key == null)
        {   if (loggedIn != null)
            {   key = loggedIn.key;
            }
        }
        else
        if (user == null)
        {   key = null;
        }
    }

    public Map<String, String> getHmiIpAddrByName()
    {
        // hmiIpAddrs must be at least as long as hmiNames, or get throws. Map.entry rejects null
        // names or addresses. For a duplicate name the first address wins, and the result keeps
        // the order of hmiNames.
        return IntStream.range(0, hmiNames.size()).mapToObj(i -> Map.entry(hmiNames.get(i), hmiIpAddrs.get(i)))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }

    public Map<String, String> getHmiPartNumberByName()
    {
        // The same rules apply here, with hmiPartNumbers in place of the addresses.
        return IntStream.range(0, hmiNames.size()).mapToObj(i -> Map.entry(hmiNames.get(i), hmiPartNumbers.get(i)))
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }

    public boolean addUserAccount(UserAccount inval) { return getUserAccounts().add(inval); }
    /**
     * An out-of-range index is logged instead of thrown, and the account is not added.
     */
    public void addUserAccount(int idx, UserAccount inval) { try {getUserAccounts().add(idx, inval); } catch (Exception exc) { AppLog.logException(exc); } }
    /**
     * An out-of-range index yields null rather than an exception.
     */
    public UserAccount getUserAccount(int index) { return index < 0 || index >= sizeOfUserAccounts() ? null : getUserAccounts().get(index); }
    public UserAccount getUserAccount(String username) { return getUserAccounts().stream().filter(account -> account.getUserName().equals(username)).findFirst().orElse(null); }
    /**
     * Finds the account by name and stored password through matches; a null argument finds
     * nothing.
     */
    public UserAccount getUserAccount(UserAccount account) { return getUserAccounts().stream().filter(other -> other.matches(account)).findFirst().orElse(null); }
    public UserAccount removeUserAccount(int idx) { return getUserAccounts().remove(idx); }
    public boolean removeUserAccount(UserAccount inval) { return getUserAccounts().remove(inval); }
    
    // Security recovery authorization functionality

    /** Validates an account and password; on success the decrypted value becomes the key if none is held yet. */
    public boolean validateUserAccount(UserAccount userAccount, String password)
    {   return verifyAndStoreKey(() -> userAccount.passwordHash(password));
    }
    
    /** Validates the recovery answer to the given security question of the account;
     *  on success the decrypted value becomes the key if none is held yet. */
    public boolean validateRecoveryAnswer(UserAccount userAccount, int question, String recoveryAnswer)
    {   return verifyAndStoreKey(() -> userAccount.recoveryAnswerHash(question, recoveryAnswer));
    }

    /** Returns whether the supplier yields a decrypted value; the first such
     *  value is kept as key. */
    private boolean verifyAndStoreKey(Supplier<byte[]> decryptKey)
    {   byte[] password = decryptKey.get();
        // Null means the value did not work as a decryption key, or the question index was past
        // the last question.
        if (password == null) return false;

        // Only the first success sets the key. Later successful validations, even of other
        // accounts, keep it.
        if (key == null) // first success
        {   key = new String(password, StandardCharsets.UTF_8);
        }
        return true;
    }

    /** Returns true if the account has no password, or the test password differs
     *  from the stored one and does not decrypt it. */
    public boolean isPasswordChanged(UserAccount reference, String testPassword)
    {
        String old = reference.getPassword();
        // && binds tighter than ||, so a null stored password always counts as changed. Entering
        // the stored encrypted string itself counts as unchanged.
        return old == null || !old.equals(testPassword) && (reference.passwordHash(testPassword) == null);
    }

    /** Returns whether the project may be changed, regardless of whether security is enabled. */
    public boolean isModifiable() { return hasAccess(UserAccount::allowsProjectChange); }
    /**
     * These three require a logged-in user whenever security is enabled.
     */
    public boolean isDataViewWriteAllowed()     { return !securityEnabled || currentUser != null && currentUser.allowsDataViewWrite(); }
    public boolean isGeneralWriteAllowed()      { return !securityEnabled || currentUser != null && currentUser.allowsGeneralWrite(); }
    public boolean isSystemSettingsAllowed()    { return !securityEnabled || currentUser != null && currentUser.allowsSystemSettings(); }
    /**
     * These two also pass without a current user once a key is held, for example after a recovery
     * answer was validated.
     */
    public boolean isDataViewChangeAllowed()    { return !securityEnabled || hasAccess(UserAccount::allowsDataViewChange); }
    public boolean isProjectChangeAllowed()     { return !securityEnabled || hasAccess(UserAccount::allowsProjectChange); }
    
    /** Checks the current user's role, or without a current user whether a key is held. */
    private boolean hasAccess(Predicate<UserAccount> roleCheck)
    {   return currentUser != null ? roleCheck.test(currentUser) : key != null;
    }

    /**
     * Accounts and the security context are copied. rtMemSizes, the HMI lists, the key and
     * currentUser are shared with the source, and currentUser still points at the source's account
     * object.
     */
    @Override public UserAccountList clone() { return cloneWith(UserAccount::clone); }

    /** Clone whose accounts are made with the UserAccount copy constructor,
     *  which copies neither the password bypass flag nor the security questions. */
    public UserAccountList baseClone() { return cloneWith(UserAccount::new); }
    
    /** Clones this list, with its own security context and the accounts copied by accountCopy. */
    protected UserAccountList cloneWith(UnaryOperator<UserAccount> accountCopy)
    {   try
        {   UserAccountList out = (UserAccountList) super.clone();
            out.securityContext = securityContext.clone();
            out.userAccounts = new Vector<UserAccount>();
            for (UserAccount item : userAccounts)
            {   out.userAccounts.add(accountCopy.apply(item));
            }
            return out;
        }
        catch (CloneNotSupportedException exc) {}                       // cannot happen
        throw new InternalError();
    }
    
    /** Converts projects with a version below 67174402: enables security when there are
     *  accounts, assigns each account a role from its access mode and the project security
     *  context, and re-encrypts each password with the project key. */
    public void update()
    {   int pv = getProjectVersion();
        // 67174402 is 0x04010002, which getVersionId shows as 4.1.0 (2). Versions of 0 or below
        // are skipped, and that includes any with a major part of 128 or more.
        if (pv <= 0 || pv >= 67174402) return;
        List<UserAccount> accounts = getUserAccounts();
        // Security ends up enabled exactly when accounts exist.
        setSecurityEnabled(!accounts.isEmpty());
        ProjectSecurity sContext = getSecurityContext();
        boolean projectUpload = sContext.canUpload();
        boolean projectDownload = sContext.canDownload();
        // Uses the held key, else a random one that is not kept, so the list stays locked until a
        // login; every password is re-encrypted with this one key.
        byte[] key = (this.key != null ? this.key : CryptoUtil.randomString(16)).getBytes(StandardCharsets.UTF_8);
        // Download in both the project and the account gives FULL. Otherwise upload in both gives
        // READ_WRITE_MODIFY, and anything else gives READ_MODIFY. For example, a project with
        // download off and upload on, plus account mode 3, gives READ_WRITE_MODIFY.
        for (UserAccount account : accounts)
        {   account.setRole((projectDownload && account.canDownload() ? UserAccount.Role.FULL :
                              projectUpload && account.canUpload() ? UserAccount.Role.READ_WRITE_MODIFY :
                              UserAccount.Role.READ_MODIFY).ordinal());
            // A failure aborts with SecurityException. Accounts already handled keep their
            // re-encrypted password.
            try { account.setPassword(CryptoUtil.encrypt(key, CryptoUtil.encryptLegacy(account.getPassword()))); }
            catch (Exception exc) { throw new SecurityException(exc); }
        }
    }
   
    @Override public String toString()
    {
        StringBuffer buff = new StringBuffer();

        buff.append("projectName=");      buff.append(projectName);
        buff.append(", projectVersion="); buff.append(projectVersion);
        buff.append(", projectLoadBlock="); buff.append(projectLoadBlock);
        buff.append(", securityContext="); buff.append(securityContext);

        buff.append(" ,userAccounts=");    buff.append(userAccounts);

        return buff.toString();
    }
    
    /** Returns the key, generating a random 16 character one if none is held. */
    protected String getOrCreateKey() { String out; if (key == null) key = out = CryptoUtil.randomString(16); else out = key; return out; }
    /**
     * Has the side effect of creating and keeping a key when none is held.
     */
    protected byte[] getKeyBytes() { return getOrCreateKey().getBytes(StandardCharsets.UTF_8); }
    
    /**
     * Base and runtime memory size for one data type, persisted as T, B and R.
     */
    public static class RuntimeMemSize implements Serializable, Cloneable
    {
        private int dataType;
        private int baseMemSize, rtMemSize;
    
        public RuntimeMemSize() {}
    
        public RuntimeMemSize( int dataType, int baseMemSize, int rtMemSize)
        {
            this.dataType = dataType; this.baseMemSize = baseMemSize;
            this.rtMemSize = rtMemSize;
        }
    
        @XmlElement(name="T")  public int getDataType() { return dataType; }
        @XmlElement(name="B")  public int getBaseMemSize() { return baseMemSize; }
        @XmlElement(name="R")  public int getRtMemSize() { return rtMemSize; }

        public void setDataType(    int inval) { dataType = inval; }
        public void setBaseMemSize( int inval) { baseMemSize = inval; }
        public void setRtMemSize(   int inval) { rtMemSize = inval; }

        @Override public RuntimeMemSize clone()
        {
            try {   return (RuntimeMemSize)super.clone(); }
            catch ( Exception exc) {}                                   // cannot happen
            throw new InternalError();
        }
    }
}
