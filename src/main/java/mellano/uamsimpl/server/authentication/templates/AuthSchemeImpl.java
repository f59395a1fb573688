package mellano.uamsimpl.server.authentication.templates;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.auth.UamsTicketCredential;
import mellano.uams.auth.UamsTicketHelper;

import java.util.Hashtable;

/**
 * This class contains full authentication logic.
 */
public abstract class AuthSchemeImpl implements UamsAuthenticationService {
    /**
     * Property name: if set makes authentication readonly: i.e. authentication
     * does not remeber bad login attemps and also doesn't updates log in time
     * upon successfult authentication
     */
    public static final String PN_READONLY = "authentication.service.readonly";
    /**
     * Property name: UamsManager class name, if not specified then
     * UamsSystem.getUamsManager() is used
     */
    public static final String PN_MANAGER_READ = "authentication.service.manager.read";
    /**
     * Property name: UamsManager class name for writes, if not specified then
     * UamsSystem.getUamsManager() is used
     */
    public static final String PN_MANAGER_WRITE = "authentication.service.manager.write";
    /**
     * Property name: UamsManager reject delay in seconds, default is 1 second.
     */
    public static final String PN_REJECT_DELAY = "authentication.service.manager.rejectDelay";

    // static (always cache friendly) access to constants
    protected static boolean DEFAULT_READONLY = false;
    protected static String DEFAULT_MANAGER_READ = null;// means default
    protected static String DEFAULT_MANAGER_WRITE = null;// means default
    protected static int DEFAULT_REJECT_DELAY = 1;

    /** UamsService to use */
    protected UamsManager m_manager = null;
    /** UamsService to use for write operations */
    protected UamsManager m_writeManager = null;
    /** UamsTicketHelper to use */
    protected UamsTicketHelper m_helper = null;
    protected Object m_secret = null;
    /** readonly settings if true then does not remember bad login attemps */
    protected boolean m_readonly;
    /** reject delay in machine time (msec) */
    protected int m_rejectDelay;

    public AuthSchemeImpl() throws UamsException {
        init();
    }

    protected void init() throws UamsException {
        m_readonly = UamsSystem.getPropertyBoolean(PN_READONLY, DEFAULT_READONLY);
        m_rejectDelay = UamsSystem.getPropertyInt(PN_REJECT_DELAY, DEFAULT_REJECT_DELAY) * 1000;

        String className = UamsSystem.getProperty(PN_MANAGER_READ, DEFAULT_MANAGER_READ);
        if (className != null) {
            try {
                m_manager = (UamsManager) Class.forName(className).newInstance();
            } catch (Exception e) {
                String msg = UamsException.getNestedMessage("AuthSchemeImpl: Couldn't instantiate class "
                    + className, e);
                System.out.println(msg);
                throw new Error(msg);
            }
        } else {
            // can be owerwritten by derived implementation
            m_manager = UamsSystem.getUamsManager();
        }

        if (!m_readonly) {
            className = UamsSystem.getProperty(PN_MANAGER_WRITE, DEFAULT_MANAGER_WRITE);
            if (className != null) {
                try {
                    m_writeManager = (UamsManager) Class.forName(className).newInstance();
                } catch (Exception e) {
                    String msg = UamsException.getNestedMessage("AuthSchemeImpl: Couldn't instantiate class "
                        + className, e);
                    System.out.println(msg);
                    throw new Error(msg);
                }
            } else {
                // can be owerwritten by derived implementation
                m_writeManager = UamsSystem.getUamsManager();
            }
        }
        m_helper = UamsAuthentication.getTicketHelper(m_secret);
    }

    /**
     * Opens manager sessions if there are separate read and write managers it opens sessions for both
     * @return object array containing opened sessions
     * @throws UamsException
     */
    protected Object[] openSession() throws UamsException {
        Object[] sessions = new Object[2];
        sessions[0] = m_manager.openUamsSession(null);
        if (m_writeManager != null && m_writeManager != m_manager) {
            try {
                sessions[1] = m_writeManager.openUamsSession(null);
            } catch (UamsException e) {
                try {
                    m_manager.closeUamsSession(sessions[0]);
                } catch (UamsException ce) {
                }
                throw e;
            }
        }
        return sessions;
    }

    /**
     * Closes manager sessions
     * @param sessions object array containing sessions that should be closed
     * @throws UamsException
     */
    protected void closeSession(Object[] sessions) throws UamsException {
    	Object managerSession = null;
    	Object writeSession = null;
    	if(sessions != null && sessions.length >= 2) {
    		managerSession = sessions[0];
    		writeSession = sessions[1];
    	}
        m_manager.closeUamsSession(managerSession);
        if (m_writeManager != null && m_writeManager != m_manager) {
            m_writeManager.closeUamsSession(writeSession);
        }
    }
    
    public UamsAuthenticationContext authenticate(UamsAuthenticationContext ctx, String name, UamsCredential cred,
        String target_name, long req_flags, long req_time, Object in_data) {
        long userStatus = 0;
        String ticket = null;
        UamsUser user = null;
        UamsUser impersonator = null;
        // flag 4: impersonation requested
        boolean impersonation = ((req_flags & 4L) != 0);
        // flag 8: ticket verification only
        boolean ticket_verify = ((req_flags & 8L) != 0);
        UamsCredential newCredential = null;

        if (ctx == null) {
            ctx = getAuthenticationContext();
        }
        if (ticket_verify) {
            try {
                boolean success = (m_helper.isTicket(m_secret, name)) ? m_helper.isValid(m_secret, name) : false;
                if (success) {
                    setAuthenticationContext(ctx, 1, 0, name, null);
                } else {
                    setAuthenticationContext(ctx, 4, 0, null, null);
                }
            } catch (UamsOperationException oe) {
                setAuthenticationContext(ctx, 3, 0, name, oe);
            } catch (UamsSecurityException se) {
                setAuthenticationContext(ctx, 3, 0, name, se);
            }
            return ctx;
        }

        // flag 1: a new credential may be supplied in in_data
        if (((req_flags & 1L) != 0) && !impersonation) {
            if (in_data instanceof UamsCredential) {
                newCredential = (UamsCredential) in_data;
            }
            if (in_data instanceof Hashtable) {
                Hashtable ht = (Hashtable) in_data;
                newCredential = (UamsCredential) ht.get("new_credential");
            }
        }

        ticket = getTicketString(null, name, cred, target_name, req_flags, req_time, in_data);

        Object[] sessions = null;
        if (ticket != null) {
            try {
            	sessions = openSession();
                user = m_manager.getUser(null, ticket);

                userStatus = user.flagsToLong();
                boolean isLocked = user.getFlags(UamsUserInfo.ACCOUNT_LOCKED);
                boolean isCredOK = false;

                boolean ok = true;
                if (impersonation == true) { // check impersonation rights
                    // 1. get impersonator (UamsUser object)
                    impersonator = (cred instanceof UamsTicketCredential) ? m_manager.getUser(null, ((UamsTicketCredential) cred).getTicket()) : null;

                    // 2. check rights
                    ok = impersonator != null && checkImpersonationAccess(user, impersonator, null, name, cred, target_name, req_flags,
                        req_time, in_data);
                    if (!ok) {// impersonator doesn't have permission to impersonate
                        setAuthenticationContext(ctx, 4, 0, null, null);
                        return ctx;
                    }
                }

                // Reject if the user is locked, the credentials are wrong (not checked
                // when impersonating), a password change is required but no new
                // credential was given, the user is disabled or expired, or checkUser fails.
                if (isLocked
                    || (!impersonation && !(isCredOK = checkUserCredentials(user, cred)))
                    || newCredential == null && user.getFlags(UamsUserInfo.CREDENTIAL_EXPIRED) || user.getFlags(UamsUserInfo.ACCOUNT_DISABLED) || user.getFlags(UamsUserInfo.ACCOUNT_EXPIRED)
                    || !checkUser(user)) {
                    setAuthenticationContext(ctx, 4,
                        isLocked ? UamsUserInfo.ACCOUNT_LOCKED : (isCredOK ? userStatus : 0), null, null);

                    // Bad Credentials
                    if (!isCredOK)
                        if (!m_readonly && !impersonation) {
                            // ... update counter and set flag
                            user.setLoginDate(false);
                            user.setBadLoginCount(user.getBadLoginCount() + 1);
                            m_writeManager.setUser(null, user);
                        }
                    //sleep a little
                    try {
                        Thread.currentThread().sleep(m_rejectDelay);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return ctx;
                }

                // flag 2: profile requested
                setAuthenticationContext(ctx, 1, userStatus, ticket,
                    ((req_flags & 2L) != 0) ? getProfileProperties(user,
                        impersonator, ctx, name, cred, target_name, req_flags, req_time, in_data) : null);
                if (!m_readonly && !impersonation) {
                    // Valid login means we can reset bad login cound and 
                    // denote we have a new last_login_date in DB 
                    user.setLoginDate(true);
                    user.setBadLoginCount(0);
                    user.setFlags(UamsUserInfo.ACCOUNT_ACTIVE);

                    // store the new credential if one was supplied
                    if (newCredential != null) {
                        user.setCredentials(newCredential);
                    }
                    // and finally update user (its properties) in DB
                    m_writeManager.setUser(null, user);
                }
            } catch (UamsNotFoundException xe) {
                setAuthenticationContext(ctx, 4, 0, null, null);
            } catch (UamsVerificationException uve) {
                setAuthenticationContext(ctx, 4, userStatus | 0x100L, null, uve);
            } catch (UamsException ue) {
                setAuthenticationContext(ctx, 3, 0, null, ue);
            } catch (Exception e) {
                setAuthenticationContext(ctx, 3, 0, null,
                    new UamsOperationException(e.getMessage()));
                e.printStackTrace();
            } finally {
                try {
                    closeSession(sessions);
                } catch (UamsException e) {
                }
            }
        }
        return ctx;
    }

    protected boolean checkUserCredentials(UamsUser user, UamsCredential cred) {
        return user.checkCredentials(cred);
    }

    protected boolean checkImpersonationAccess(UamsUser user, UamsUser impersonator, UamsAuthenticationContext ctx,
        String name, UamsCredential cred, String target_name, long req_flags, long req_time, Object in_data) {
        return false;
    }

    protected abstract UamsAuthenticationContext getAuthenticationContext();

    protected abstract String getTicketString(UamsAuthenticationContext ctx, String name, UamsCredential cred,
        String target_name, long req_flags, long req_time, Object in_data);

    protected abstract void setAuthenticationContext(UamsAuthenticationContext ctx, int status, long userStatus,
        String ticket, Object error);

    protected abstract UamsProperties getProfileProperties(UamsUser user);

    protected UamsProperties getProfileProperties(UamsUser user, UamsUser impersonator,
        UamsAuthenticationContext ctx, String name, UamsCredential cred, String target_name, long req_flags,
        long req_time, Object in_data) {
        return getProfileProperties(user);
    }

    protected boolean checkUser(UamsUser user) {
        return true;
    }
}
