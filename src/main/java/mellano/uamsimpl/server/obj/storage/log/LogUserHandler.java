package mellano.uamsimpl.server.obj.storage.log;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsUser;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.server.sessionctrl.UamsSessionHelper;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Logs the operations defined in the LogObjectHandler interface for Uams users.
 */
public class LogUserHandler extends LogObjectHandlerImpl {

    public static final long CREDENTIALS_UPDATED;
    public static final long STATUS_UPDATED;
    public static final long EXPIRATION_UPDATED;
    public static final long ROLES_UPDATED;
    public static final long WORKING_HOURS_UPDATED;
    public static final long EFFECTIVE_DATE_UPDATED;
    public static final long SESSIONS_LIMIT_UPDATED;
    public static final long INACTIVE_TIME_UPDATED;
    public static final long ENABLED_DISABLED_STATUS_UPDATED ;
    public static final long BAD_LOGIN_COUNT_UPDATED;
    public static final String USER_OBJECT_TYPE = "US"; // Uams object code for events reporting.

    static{
        // Each flag is a distinct bit so several changes combine with OR. For example, credentials
        // and roles changing together give 0x09. A new flag needs the next free bit, 0x400.
        CREDENTIALS_UPDATED = 0x01;
        STATUS_UPDATED = 0x02;
        EXPIRATION_UPDATED = 0x04;
        ROLES_UPDATED =  0x08;
        WORKING_HOURS_UPDATED =  0x10;
        EFFECTIVE_DATE_UPDATED = 0x20;
        SESSIONS_LIMIT_UPDATED = 0x40;
        INACTIVE_TIME_UPDATED = 0x80;
        ENABLED_DISABLED_STATUS_UPDATED = 0x100;
        BAD_LOGIN_COUNT_UPDATED = 0x200;


    }

    /**
     * Gets the bit mask of changes between the old and the new user.
     *
     * @param newObject the new object
     * @param oldObject    the old object
     * @return bit mask of the changes that occurred in the User object; 0 if either object is null.
     * @see #CREDENTIALS_UPDATED
     * @see #STATUS_UPDATED
     * @see #EXPIRATION_UPDATED
     * @see #ROLES_UPDATED
     * @see #WORKING_HOURS_UPDATED
     * @see #EFFECTIVE_DATE_UPDATED
     * @see #SESSIONS_LIMIT_UPDATED
     * @see #INACTIVE_TIME_UPDATED
     * @see #ENABLED_DISABLED_STATUS_UPDATED
     * @see #BAD_LOGIN_COUNT_UPDATED
     * @see #USER_OBJECT_TYPE
     */
    protected long bringHistory(UamsObject newObject, UamsObject oldObject) {
        // Without both states nothing can be compared. The add and remove paths pass null on
        // purpose and so always get 0.
        if ((oldObject == null) || (newObject == null)) {
            return 0;
        }
        long userHistory = 0;
        UamsUser newUser = (UamsUser) newObject;
        UamsUser oldUser = (UamsUser) oldObject;

        // A change from null to a value, or back, counts as an update. Null on both sides counts
        // as unchanged.
        if ((newUser.getCredentials() != null) || (oldUser.getCredentials() != null)) {
            if ((newUser.getCredentials() != null) && (oldUser.getCredentials() != null)) {
                if (!newUser.getCredentials().equals(oldUser.getCredentials())) {
                    userHistory |= CREDENTIALS_UPDATED;
                }
            } else {
                userHistory |= CREDENTIALS_UPDATED;
            }
        }
        // Compares the whole flag word, so any flag change sets this bit.
        if (newUser.flagsToLong() != oldUser.flagsToLong()) {
            userHistory |= STATUS_UPDATED;
        }
        if (newUser.getExpiration() != oldUser.getExpiration()) {
            userHistory |= EXPIRATION_UPDATED;
        }
        if (rolesUpdated(newUser, oldUser)) {
            userHistory |= ROLES_UPDATED;
        }
        // Missing properties default to "", so a property absent on both sides compares equal.
        // Absent on one side and set on the other counts as a change.
        String newTimeLimitStr = newUser.getProperty("WorkingHours", "").toString();
        String oldTimeLimitStr = oldUser.getProperty("WorkingHours", "").toString();
        if (!newTimeLimitStr.equals(oldTimeLimitStr)) {
            userHistory |= WORKING_HOURS_UPDATED;
        }
        if (newUser.getEffectiveDate() != oldUser.getEffectiveDate()) {
            userHistory |= EFFECTIVE_DATE_UPDATED;
        }
        String newSessionsLimit = newUser.getProperty("MaxSessions", "").toString();
        String oldSessionsLimit = oldUser.getProperty("MaxSessions", "").toString();
        if (!newSessionsLimit.equals(oldSessionsLimit)) {
            userHistory |= SESSIONS_LIMIT_UPDATED;
        }
        String newInactiveTime = newUser.getProperty("InactiveTime", "").toString();
        String oldInactiveTime = oldUser.getProperty("InactiveTime", "").toString();
        if (!newInactiveTime.equals(oldInactiveTime)) {
            userHistory |= INACTIVE_TIME_UPDATED;
        }
        // Only the flag selected by 1L feeds this bit, separately from the whole-word comparison
        // above.
        if (newUser.getFlags(1L) != oldUser.getFlags(1L)) {
            userHistory |= ENABLED_DISABLED_STATUS_UPDATED;
        }

        // Only a reset of the counter is recorded. For example, 3 to 0 sets 0x200, while 2 to 3 or
        // 0 to 0 does not.
        if ( (newUser.getBadLoginCount() == 0) && (newUser.getBadLoginCount() != oldUser.getBadLoginCount()) ) {
            userHistory |= BAD_LOGIN_COUNT_UPDATED;
        }

        return userHistory;
    }

    protected void setObjectType() {
        objectType = USER_OBJECT_TYPE;
    }

    /**
     * Markers used by getModifiedRoles, giving entries such as "ADDED:r1;REMOVED:r2;".
     */
    public static final String ADDED = "ADDED:";
    public static final String REMOVED = "REMOVED:";
    public static final String SEMICOLON = ";";


    /**
     * Logs event that object was successfully added
     *
     * @param aSession UamsSession object, ticket string or null for 'N/A' representation
     * @param object   Uams object
     */
    public void logAddObjectSuccess(Object aSession, UamsObject object) throws UamsOperationException{

        // With no log service, every logging call here returns without doing anything.
        if (logService == null) {
            return; // ignore
        }

        String userId = "N/A";
        String ticket = null;

        // The old object is null, so bringHistory returns 0 and add events always carry an empty
        // change mask.
        long objHistory = bringHistory(object , null);

        //extract user name and ticket
        if (aSession != null) {
            // A session gives both the ticket and the user. A String is taken as the ticket alone,
            // so the user stays "N/A". Any other type is ignored.
            if (aSession instanceof UamsSession) {
                UamsSession sess = (UamsSession) aSession;
                ticket = sess.getName();
                userId = sess.getUserName();
            } else if (aSession instanceof String) {
                ticket = (String) aSession;
            }
        }

        String name = "N/A";
        long userStatus = 0;

        // Name and status are filled in only for users. Other objects report "N/A" and status 0.
        if (object != null && object instanceof UamsUser) {
            UamsUser uamsUser = (UamsUser) object;
            name = uamsUser.getName();
            userStatus = uamsUser.flagsToLong();
        }

        try {
            String clientHost = "N/A";
            // The client host is looked up only when a ticket is known. Otherwise both host and
            // ticket are reported as "N/A".
            if (ticket != null) {
                clientHost = UamsSessionHelper.getClientHost(ticket);
            } else {
                ticket = "N/A";
            }


            logEvents.reportUSER_ADD_SUCCESSEvent(userId, ticket, "UAMS", objHistory, objectType, name,
                    userStatus, clientHost,
                    logService);

        } catch (Exception e) {
            // Any failure while reporting, including the host lookup, is rethrown as
            // UamsOperationException with the nested message.
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }

    }

    /**
     * Logs event that object addition to UamsService failed
     *
     * @param aSession  UamsSession object, ticket string or null for 'N/A' representation
     * @param object    Uams object
     * @param theReason reason for failure
     */
    public void logAddObjectFailure(Object aSession, UamsObject object, Object theReason)
            throws UamsOperationException {

        if (logService == null) {
            return; // ignore
        }
        String userId = "N/A";
        String ticket = null;

        long objHistory = bringHistory(object , null);

        //extract user name and ticket
        if (aSession != null) {
            if (aSession instanceof UamsSession) {
                UamsSession sess = (UamsSession) aSession;
                ticket = sess.getName();
                userId = sess.getUserName();

            }
        }

        String name = "N/A";
        long userStatus = 0;
        if (object != null && object instanceof UamsUser) {
            UamsUser uamsUser = (UamsUser) object;
            name = uamsUser.getName();
            userStatus = uamsUser.flagsToLong();
        }

        //extract user name and ticket
        if (aSession != null) {
            if (aSession instanceof UamsSession) {
                UamsSession sess = (UamsSession) aSession;
                ticket = sess.getName();
                userId = sess.getUserName();
            } else if (aSession instanceof String) {
                ticket = (String) aSession;
            }
        }

        try {
            String clientHost = "N/A";
            if (ticket != null) {
                clientHost = UamsSessionHelper.getClientHost(ticket);
            } else {
                ticket = "N/A";
            }
            logEvents.reportUSER_ADD_FAILUREEvent(userId, ticket, "UAMS", objHistory, objectType,name,
                    userStatus, clientHost,logService);

        } catch (Exception e) {
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
    }

    /**
     * Logs event that object was successfully removed
     *
     * @param aSession UamsSession object, ticket string or null for 'N/A' representation
     * @param name     instance name
     */
    public void logRemoveObjectSuccess(Object aSession,
                                       java.lang.String name)
            throws UamsOperationException {

        if (logService == null) {
            return; // ignore
        }

        String userId = "N/A";
        String ticket = null;
        // No object is available on removal, so the change mask is 0 and the user status is
        // reported as 0.
        long objHistory = bringHistory(null , null);

        //extract user name and ticket
        if (aSession != null) {
            if (aSession instanceof UamsSession) {
                UamsSession sess = (UamsSession) aSession;
                ticket = sess.getName();
                userId = sess.getUserName();
            } else if (aSession instanceof String) {
                ticket = (String) aSession;
            }
        }


        try {
            String clientHost = "N/A";
            if (ticket != null) {
                clientHost = UamsSessionHelper.getClientHost(ticket);
            } else {
                ticket = "N/A";
            }
            logEvents.reportUSER_REMOVE_SUCCESSEvent(userId, ticket, "UAMS", objHistory, objectType,
                    name,0, clientHost, logService);

        } catch (Exception e) {
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
    }

    /**
     * Logs event that object removal from UamsService failed
     *
     * @param aSession  UamsSession object, ticket string or null for 'N/A' representation
     * @param name      instance name
     * @param theReason reason for failure
     */
    public void logRemoveObjectFailure(Object aSession, java.lang.String name, Object theReason)
            throws UamsOperationException {

        if (logService == null) {
            return; // ignore
        }
        String userId = "N/A";
        String ticket = null;
        long objHistory = bringHistory(null , null);

        //extract user name and ticket
        if (aSession != null) {
            if (aSession instanceof UamsSession) {
                UamsSession sess = (UamsSession) aSession;
                ticket = sess.getName();
                userId = sess.getUserName();
            } else if (aSession instanceof String) {
                ticket = (String) aSession;
            }
        }

        try {
            String clientHost = "N/A";
            if (ticket != null) {
                clientHost = UamsSessionHelper.getClientHost(ticket);
            } else {
                ticket = "N/A";
            }
            logEvents.reportUSER_REMOVE_FAILUREEvent(userId, ticket, "UAMS", objHistory, objectType,name,
                    0, clientHost,logService);

        } catch (Exception e) {
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
    }


    /**
     * Logs event that object was successfully updated; nothing is logged if nothing changed
     *
     * @param aSession UamsSession object, ticket string or null for 'N/A' representation
     * @param newObject Uams object (object with new state)
     * @param oldObject Uams object (object with old state)
     */
    public void logSetObjectSuccess(Object aSession, UamsObject newObject , UamsObject oldObject)
            throws UamsOperationException {
        if (logService == null) {
            return; // ignore
        }
        String userId = "N/A";
        String ticket = null;

        long objHistory = bringHistory(newObject , oldObject);
        // Nothing is logged when no tracked field changed, and also when either object is null.
        if(objHistory == 0){
            return ;
        }

        //extract user name and ticket
        if (aSession != null) {
            if (aSession instanceof UamsSession) {
                UamsSession sess = (UamsSession) aSession;
                ticket = sess.getName();
                userId = sess.getUserName();
            } else if (aSession instanceof String) {
                ticket = (String) aSession;
            }
        }

        String name = "N/A";
        String resourceId = null;
        long userStatus = 0;
        if (newObject != null && newObject instanceof UamsUser) {
            UamsUser uamsUser = (UamsUser) newObject;
            name = uamsUser.getName();
            userStatus = uamsUser.flagsToLong();
            // Null when oldObject is null, and an empty string when oldObject is not a user.
            resourceId = getModifiedRoles(oldObject, uamsUser);
        }

        try {
            String clientHost = "N/A";
            if (ticket != null) {
                clientHost = UamsSessionHelper.getClientHost(ticket);
            } else {
                ticket = "N/A";
            }
            logEvents.reportUSER_SET_SUCCESSEvent(userId, ticket, "UAMS", objHistory, objectType,
                    name, userStatus, resourceId, clientHost, logService);

        } catch (Exception e) {
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
    }


    /**
     * Builds a list of role changes in the form "ADDED:role;" and "REMOVED:role;".
     */
    protected String getModifiedRoles(UamsObject aOldObject, UamsUser aNewUamsUser)  {
    	if (aOldObject == null || aNewUamsUser == null){
    		return null;
    	}
    	StringBuffer ret = new StringBuffer(30);
    	// A non-user old object yields an empty string, not null, so callers can tell it apart
    	// from missing input.
    	if (aOldObject == null || !(aOldObject instanceof UamsUser)) {
            return ret.toString();
        }
    	
    	UamsUser oldUser  = (UamsUser)aOldObject;
    	Enumeration oldRoles = oldUser.getRoles();
    	Enumeration newRoles = aNewUamsUser.getRoles();
    	// Sets collapse duplicate role names and make the membership checks below constant time.
    	// Role elements must be Strings, or the casts fail.
    	HashSet<String> oldRoleHs = new HashSet<String>();
    	HashSet<String> newRoleHs = new HashSet<String>();
    	while(oldRoles.hasMoreElements()){
    		oldRoleHs.add((String) oldRoles.nextElement());
    	}
    	while(newRoles.hasMoreElements()){
    		newRoleHs.add((String) newRoles.nextElement());
    	}    	
    	
    	
    	Object o;
    	Iterator newRoleIterator = newRoleHs.iterator();
    	// All additions are written before all removals. Within each group the order follows
    	// HashSet iteration and is not stable. For example, old {a,b} and new {b,c} give
    	// "ADDED:c;REMOVED:a;".
    	while(newRoleIterator.hasNext()) {
    		o = (String) newRoleIterator.next();
    		if (!oldRoleHs.contains(o)){
    			ret.append(ADDED);
    			ret.append(o.toString());
    			ret.append(SEMICOLON);
    		}
    	}
    	
    	Iterator oldRoleIterator = oldRoleHs.iterator();
    	while (oldRoleIterator.hasNext()){
    		o = (String)oldRoleIterator.next();
    		if (!newRoleHs.contains(o)){
    			ret.append(REMOVED);
    			ret.append(o.toString());
    			ret.append(SEMICOLON);
    		}    		
    	}
    	
    	
    	
    	
       	// Empty when the role sets are equal.
       	return ret.toString();
    }

    /**
     * Logs event that object update of UamsService failed
     *
     * @param aSession  UamsSession object, ticket string or null for 'N/A' representation
     * @param newObject Uams object with new state
     * @param oldObject Uams object with old state
     * @param theReason reason for failure
     */
    public void logSetObjectFailure(Object aSession, UamsObject newObject, UamsObject oldObject, Object theReason)
            throws UamsOperationException {

        if (logService == null) {
            return; // ignore
        }

        String userId = "N/A";
        String ticket = null;

        // Unlike the success path, a failure is logged even when the change mask is 0.
        long objHistory = bringHistory(newObject , oldObject);

        //extract user name and ticket
        if (aSession != null) {
            if (aSession instanceof UamsSession) {
                UamsSession sess = (UamsSession) aSession;
                ticket = sess.getName();
                userId = sess.getUserName();
            } else if (aSession instanceof String) {
                ticket = (String) aSession;
            }
        }
        String name = "N/A";
        long userStatus = 0;
        if (newObject != null && newObject instanceof UamsUser) {
            UamsUser uamsUser = (UamsUser) newObject;
            name = uamsUser.getName();
            userStatus = uamsUser.flagsToLong();
        }

        try {
            String clientHost = "N/A";
            if (ticket != null) {
                clientHost = UamsSessionHelper.getClientHost(ticket);
            } else {
                ticket = "N/A";
            }
            logEvents.reportUSER_SET_FAILUREEvent(userId, ticket, "UAMS", objHistory, objectType,name,
                    userStatus, clientHost, logService);

        } catch (Exception e) {
            throw new UamsOperationException(UamsException.getNestedMessage(e));
        }
    }


}
