/*
 * Holds an editable copy of one user's account attributes and moves them between a UamsUser and
 * callers. get() fills every field from a user. set() writes back only the fields that no longer
 * hold their "unset" value (null, -1, 0 or false, depending on the field), so a view built with
 * the constructor and a few setters changes only those attributes. unlockUser(), resetPassword()
 * and setClearActiveFlag() only record requests, which set() then applies. Roles travel as
 * "environment&role" strings, working hours travel as one semicolon-separated property, and
 * verify() checks the required fields.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsExpirableCredential;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.log.UamsLog;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.timechk.TimePeriod;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class ACMUserView implements UamsObjectView {
    static final long serialVersionUID = 884259094144797492L;
    public static final String USER_ID = "uid";
    public static final String EFFECTIVE_DATE = "EffectiveDate";
    private String userID;
    private int operatorID;
    private String fullName;
    /**
     * Holds the user's whole flag word; -1 means unset, and set() then leaves the user's flags as
     * they are.
     */
    private long status;
    private boolean unlock;
    private UamsCredential cred;
    private long credExpiration;
    private boolean resetPassword;
    private String workposition;
    /**
     * -1 means unset; set() skips both -1 and 0, so neither value can be written to a user.
     */
    private long effectiveDate;
    private long expirationDate;
    /**
     * get() stores -1 when the user has no MaxSessions property, and set() turns -1 into removal
     * of that property.
     */
    private int maxSessions;
    /**
     * Maps environment to role and is derived in get() from the role names; set() never writes it
     * back.
     */
    private Hashtable envRoleMap;
    /**
     * Holds full role names; null means set() leaves the user's roles alone, otherwise these names
     * replace every role the user has.
     */
    private HashSet envRoleSet;
    /**
     * null means set() leaves the WorkingHours property alone, while an empty array makes set()
     * remove the property.
     */
    private TimePeriod workingHours[];
    private boolean batchUser;
    private long lastLoginDate;
    private boolean clearActiveFlag;
    private boolean activeFlag;
    /**
     * get() fills this from the same flagsToLong() value as status, but set() never writes it, so
     * it keeps the flags as they were read.
     */
    private long userStatus;

    /**
     * Each default is the value set() treats as unset, except maxSessions: a fresh view written
     * with set() stores MaxSessions 1 unless it is changed first.
     */
    public ACMUserView()
    {
        userID = null;
        operatorID = 0;
        fullName = null;
        status = -1L;
        unlock = false;
        cred = null;
        credExpiration = 0L;
        resetPassword = false;
        workposition = null;
        effectiveDate = -1L;
        expirationDate = -1L;
        maxSessions = 1;
        envRoleMap = null;
        envRoleSet = null;
        workingHours = null;
        batchUser = false;
        lastLoginDate = -1L;
        clearActiveFlag = false;
        activeFlag = false;
        userStatus = 0L;
    }

    public String getUserID()
    {
        return userID;
    }

    public void setUserID(String newUserID)
    {
        userID = newUserID;
    }

    public int getOperatorID()
    {
        return operatorID;
    }

    public void setOperatorID(int newOperatorID)
    {
    }

    public String getFullName()
    {
        // Falls back to the user ID and keeps it, so once this has run, verify() no longer fails
        // on a missing full name when userID is set.
        if(fullName == null)
            fullName = userID;
        return fullName;
    }

    public void setFullName(String newFullName)
    {
        fullName = newFullName;
    }

    public long getStatus()
    {
        return status;
    }

    public boolean getActiveFlag()
    {
        return activeFlag;
    }

    public void setStatus(long newStatus)
    {
        status = newStatus;
    }

    public void unlockUser()
    {
        unlock = true;
    }

    public void setPassword(String password)
    {
        cred = new UamsPasswordCredential(password);
        // The credential is built without an explicit expiry, so its own expiration is read back
        // to keep credExpiration in step with it.
        credExpiration = ((UamsPasswordCredential)cred).getExpiration();
    }

    public void setPassword(String password, long expTime)
    {
        cred = new UamsPasswordCredential(password, expTime);
        credExpiration = expTime;
    }

    public void resetPassword()
    {
        resetPassword = true;
    }

    public long getCredentialsExpiration()
    {
        return credExpiration;
    }

    public String getWorkposition()
    {
        return workposition;
    }

    public void setWorkposition(String newWorkposition)
    {
        workposition = newWorkposition;
    }

    public long getEffectiveDate()
    {
        // A stored 0 is reported as -7200000; every other value, including the -1 unset value, is
        // returned unchanged.
        if(effectiveDate == 0L)
            return -7200000L;
        else
            return effectiveDate;
    }

    public void setEffectiveDate(long newEffectiveDate)
        throws UamsIllegalArgumentException
    {
        effectiveDate = newEffectiveDate;
    }

    public long getExpirationDate()
    {
        return expirationDate;
    }

    public void setExpirationDate(long newExpirationDate)
    {
        expirationDate = newExpirationDate;
    }

    public int getMaxSessions()
    {
        return maxSessions;
    }

    public void setMaxSessions(int newMaxSessions)
    {
        maxSessions = newMaxSessions;
    }

    public Hashtable getEnvRoleMap()
    {
        return envRoleMap;
    }

    public HashSet getEnvRoleSet()
    {
        return envRoleSet;
    }

    public void setEnvRoleMap(Hashtable hashtable)
    {
        envRoleMap = hashtable;
    }

    public void setEnvRoleSet(HashSet hashset)
    {
        envRoleSet = hashset;
    }

    public TimePeriod[] getWorkingHours()
    {
        return workingHours;
    }

    public void setWorkingHours(TimePeriod periods[])
    {
        // null is turned into an empty array, so passing null makes set() remove the WorkingHours
        // property rather than leave it.
        if(periods != null)
            workingHours = periods;
        else
            workingHours = new TimePeriod[0];
    }

    public boolean getBatchUser()
    {
        return batchUser;
    }

    public void setBatchUser(boolean flag)
    {
        batchUser = flag;
    }

    public long getLastLoginDate()
    {
        return lastLoginDate;
    }

    public void setClearActiveFlag()
    {
        clearActiveFlag = true;
    }

    public long getUserFlags()
    {
        return userStatus;
    }

    public void verify()
        throws UamsVerificationException
    {
        // Checks the user ID, full name, operator ID and date range in that order; the first
        // failure is logged and thrown, so later checks do not run. Blank strings count as missing
        // because they are trimmed before comparison.
        if(userID == null || userID.trim().equals(""))
        {
            UamsVerificationException missingIdException = new UamsVerificationException(800003);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, missingIdException);
            throw missingIdException;
        }
        if(fullName == null || fullName.trim().equals(""))
        {
            UamsVerificationException missingNameException = new UamsVerificationException(800006, new String[] {
                userID
            });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, missingNameException);
            throw missingNameException;
        }
        if(operatorID < 0)
        {
            UamsVerificationException operatorException = new UamsVerificationException(800007, new String[] {
                userID
            });
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, operatorException);
            throw operatorException;
        }
        // An expiration of 0 means no expiration, and -1 means it was never set. Otherwise the
        // effective date must be strictly earlier, so equal dates are rejected.
        if(expirationDate != 0L && expirationDate != -1L && effectiveDate >= expirationDate)
        {
            UamsVerificationException datesException = new UamsVerificationException(800008);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, datesException);
            throw datesException;
        } else
        {
            return;
        }
    }

    public void setName(String name)
    {
        setUserID(name);
    }

    public String getName()
    {
        return getUserID();
    }

    public UamsObjectSpec getSpec()
        throws UamsException
    {
        return null;
    }

    public UamsObject get(UamsObject uamsobject)
        throws UamsIllegalArgumentException, UamsException
    {
        try
        {
            // Only unlock is reset here; resetPassword, clearActiveFlag and cred keep whatever
            // earlier calls set.
            unlock = false;
            // A non-UamsUser argument fails this cast and, like any other non-UAMS exception
            // below, is wrapped with code 800010.
            UamsUser user = (UamsUser)uamsobject;
            userID = user.getName();
            UamsCredential credential = user.getCredentials();
            // Credentials that are not expirable report 0.
            credExpiration = (credential instanceof UamsExpirableCredential) ? ((UamsExpirableCredential)credential).getExpiration() : 0L;
            Integer intValue = (Integer)user.getProperty("OperatorID");
            operatorID = intValue != null ? intValue.intValue() : 0;
            fullName = (String)user.getProperty("FullName");
            Boolean batchValue = (Boolean)user.getProperty("USER_BATCH_IND");
            batchUser = batchValue != null ? batchValue.booleanValue() : false;
            status = user.flagsToLong();
            // activeFlag is read with flag value 32 from the same flags that status holds.
            activeFlag = user.getFlags(32L);
            userStatus = user.flagsToLong();
            workposition = (String)user.getProperty("Workposition");
            effectiveDate = user.getEffectiveDate();
            expirationDate = user.getExpiration();
            lastLoginDate = user.getLoginDate(true);
            intValue = (Integer)user.getProperty("MaxSessions");
            maxSessions = intValue != null ? intValue.intValue() : -1;
            envRoleMap = new Hashtable();
            envRoleSet = new HashSet();
            Enumeration roles = user.getRoles();
            String roleName;
            // role names have the form "environment&role"
            for(; roles.hasMoreElements(); envRoleSet.add(roleName))
            {
                roleName = (String)roles.nextElement();
                int sep = roleName.indexOf('&');
                if(sep > 0 && sep < roleName.length() - 1)
                {
                    String env = roleName.substring(0, sep);
                    String role = roleName.substring(sep + 1);
                    envRoleMap.put(env, role);
                }
            }

            // Empty results are stored as null, the same value a view has before any roles are
            // loaded.
            if(envRoleMap.isEmpty())
                envRoleMap = null;
            if(envRoleSet.isEmpty())
                envRoleSet = null;
            String hoursString = (String)user.getProperty("WorkingHours");
            if(hoursString != null)
            {
                StringTokenizer tokenizer = new StringTokenizer(hoursString, ";");
                // The array is sized from the token count, so an empty property string yields an
                // empty array, and "A;B" yields two TimePeriod objects, one per token.
                int count = tokenizer.countTokens();
                workingHours = new TimePeriod[count];
                for(int k = 0; tokenizer.hasMoreTokens(); k++)
                    workingHours[k] = new TimePeriod(tokenizer.nextToken());
            } else
            {
                workingHours = new TimePeriod[0];
            }
            return this;
        }
        catch(UamsException uamsexception)
        {
            throw uamsexception;
        }
        catch(Exception exception)
        {
            UamsOperationException operationException = new UamsOperationException(800010, exception);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, operationException);
            throw operationException;
        }
    }

    public UamsObject set(UamsObject uamsobject)
        throws UamsIllegalArgumentException, UamsException
    {
        try
        {
            UamsUser user = (UamsUser)uamsobject;
            // Each attribute is written only when it differs from its unset value, so fields left
            // at their defaults do not overwrite the user.
            if(userID != null)
                user.setName(userID);
            // An operator ID of 0 is never written, and batchUser is written only when it is true.
            if(operatorID != 0)
                user.setProperty("OperatorID", new Integer(operatorID));
            if(fullName != null)
                user.setProperty("FullName", fullName);
            if(batchUser)
                user.setProperty("USER_BATCH_IND", new Boolean(batchUser));
            if(unlock)
                user.setBadLoginCount(0);
            if(status != -1L)
            {
                // Clearing every bit before setting status makes the user's flags equal status
                // exactly, rather than a union with the old flags.
                user.clearFlags(-1L);
                user.setFlags(status);
                user.getUpdatedFlags(0L);
            }
            // Applied after the status replacement so that flag 2048 is not wiped by it; likewise,
            // flag 32 cleared below stays cleared even if status contains it.
            if(resetPassword)
                user.setFlags(2048L);
            if(cred != null)
                user.setCredentials(cred);
            if(workposition != null)
                user.setProperty("Workposition", workposition);
            // Both 0 and -1 are skipped for the effective date, whereas only -1 is skipped for
            // expiration, so an expiration of 0 is written.
            if(effectiveDate != 0L && effectiveDate != -1L)
                user.setEffectiveDate(effectiveDate);
            if(expirationDate != -1L)
                user.setExpiration(expirationDate);
            if(clearActiveFlag)
                user.clearFlags(32L);
            if(maxSessions != -1)
            {
                user.setProperty("MaxSessions", new Integer(maxSessions));
            } else
            {
                // An unset maxSessions removes the property by editing the fetched property set
                // and writing it back whole.
                UamsProperties properties = user.getProperties();
                if(properties != null)
                {
                    if(properties.get("MaxSessions") != null)
                        properties.remove("MaxSessions");
                }
                user.setProperties(properties);
            }
            if(envRoleSet != null)
            {
                // The current roles are copied into a Vector first, so no role is removed while
                // the user's own enumeration is still being read; then every role in envRoleSet is
                // added.
                Enumeration roles = user.getRoles();
                Vector oldRoles = new Vector();
                while(roles.hasMoreElements()) 
                    oldRoles.add(roles.nextElement());
                Iterator iterator = oldRoles.iterator();
                while(iterator.hasNext()) 
                    user.removeRole((String)iterator.next());
                for(iterator = envRoleSet.iterator(); iterator.hasNext(); user.addRole((String)iterator.next()));
            }
            if(workingHours != null)
            {
                if(workingHours.length == 0)
                {
                    user.getProperties().remove("WorkingHours");
                } else
                {
                    // Joins the encoded periods with ';', the same separator get() splits on.
                    StringBuffer buffer = new StringBuffer();
                    int count = workingHours.length;
                    boolean first = true;
                    for(int j = 0; j < count; j++)
                    {
                        if(first)
                            first = false;
                        else
                            buffer.append(";");
                        buffer.append(workingHours[j].encodeToString());
                    }

                    String hoursString = buffer.toString();
                    user.setProperty("WorkingHours", hoursString);
                }
            }
            return user;
        }
        catch(Exception exception)
        {
            // Every failure, including UAMS exceptions, is wrapped with code 1000010, unlike
            // get(), which rethrows UAMS exceptions as they are.
            UamsOperationException operationException = new UamsOperationException(1000010, exception);
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, operationException);
            throw operationException;
        }
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // Dates are formatted through java.util.Date even when they hold the -1 or 0 unset values,
        // which then show as instants next to the epoch.
        buffer.append("User{").append("uid").append("=").append(userID).append(",").append("OperatorID").append("=").append(operatorID).append(",").append("FullName").append("=").append(fullName).append(",").append("Workposition").append("=").append(workposition).append(",").append("EffectiveDate").append("=").append(new Date(effectiveDate)).append(",").append("ExpirationDate").append("=").append(new Date(expirationDate)).append(",").append("MaxSessions").append("=").append(maxSessions).append(",").append("USER_BATCH_IND").append("=").append(batchUser).append(",").append("WorkingHours").append("=[");
        int count = workingHours == null ? 0 : workingHours.length;
        for(int j = 0; j < count; j++)
        {
            if(j != 0)
                buffer.append(";");
            // Uses each period's toString(), not the encodeToString() form that set() stores.
            buffer.append(workingHours[j]);
        }

        buffer.append("],").append("EnvRoleSet").append("=").append(envRoleSet).append(",");
        buffer.append("EnvRoleMap").append("=").append(envRoleMap).append("}");
        return buffer.toString();
    }

    public Object clone()
        throws CloneNotSupportedException
    {
        // The copy is shallow except for the workingHours array, which is copied so that replacing
        // an element in one view does not affect the other; the TimePeriod objects, the role
        // collections and the credential stay shared.
        ACMUserView copy = (ACMUserView)super.clone();
        if(workingHours != null)
            copy.workingHours = workingHours.clone();
        return copy;
    }

}
