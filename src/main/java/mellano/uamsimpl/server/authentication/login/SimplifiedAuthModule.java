/*
 * Authenticates a user by name and credential against user objects held by object-manager
 * services. init resolves a required read manager, an optional write manager that otherwise equals
 * the read manager, an optional event bundle, and the read-only, reject-delay and inactivity
 * settings. The service's authenticate then picks managers, loads the user, and checks
 * impersonation, credential and account flags. It updates login data unless read-only or
 * impersonating, and returns an AuthContext whose status and user flags describe the outcome. An
 * unknown user or a wrong credential pauses the calling thread before returning.
 */
package mellano.uamsimpl.server.authentication.login;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsOptimisticLockException;
import mellano.uams.UamsService;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uams.auth.UamsTicketCredential;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.login.AuthContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

public class SimplifiedAuthModule extends UamsAbstractModule {

  public static final String USERS_MANAGER_READ  = "users.manager.read";
  public static final String USERS_MANAGER_WRITE = "users.manager.write";

  public static final String PN_READONLY = "readonly";
  public static final String PN_REJECT_DELAY = "rejectDelay";
  protected boolean DEFAULT_READONLY     = false;
  /**
   * Seconds; init multiplies the configured value by 1000, so the default pauses rejections for
   * 1000 ms.
   */
  protected int     DEFAULT_REJECT_DELAY = 1;
  public static final String PN_INACTIVE_TIMEOUT = "inactive.timeout";
  protected int DEFAULT_INACTIVE_TIMEOUT = 0;


  /**
   * Days of allowed inactivity; init replaces the -1 initial value, and any value of 0 or below
   * turns the inactivity check off.
   */
  protected int inactiveTimeOut = -1;
  public static final String PN_EVENT_BUNDLE = "event.bundle";

  /** Default reading manager from module properties */
  protected UamsObjectManager defaultReadManager;
  protected UamsObjectManager defaultWriteManager;
  protected UamsConfigProperties moduleProps = null;
  protected UamsModuleManagmentContext moduleCtx = null;
  protected UamsEvents logEvents = null;

  protected boolean readOnly;
  protected int rejectDelay;

  /**
   * Passed as the secret to every object-manager read and write, and to service lookups for a
   * target.
   */
  protected Object m_secret;


  /**
   * Built during construction, before init resolves the managers it uses.
   */
  protected UamsService service = createService();

  public UamsModuleDescriptor introduce()
  {
    return null;
  }

  /** Initialize and resolve managers services. */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException {
    this.moduleCtx = ctx;
    this.moduleProps = props;

    String readManagerName = props.getString(USERS_MANAGER_READ, null);
    if (readManagerName == null)
      throw new UamsConfigurationException("not configured: "+USERS_MANAGER_READ);

    defaultReadManager = (UamsObjectManager)ctx.lookup(readManagerName);
    if (defaultReadManager == null)
      throw new UamsOperationException(
          "Default reading users manager service not found: "+readManagerName);

    String writeManagerName = props.getString(USERS_MANAGER_WRITE, null);
    if (writeManagerName != null) {
      defaultWriteManager = (UamsObjectManager)ctx.lookup(writeManagerName);
      if (defaultWriteManager == null)
        throw new UamsOperationException(
            "Writing users manager service not found: "+writeManagerName);
    }
    else
      defaultWriteManager = defaultReadManager;

    String logBundleName = props.getString(PN_EVENT_BUNDLE, null);
    // When no bundle is configured, logEvents stays null and wrong-credential events are not
    // reported.
    if(logBundleName != null)
      try {
        logEvents = (UamsEvents) UamsLogEventBundle.getBundle(logBundleName);
      } catch (Exception ex) {
        String msg = UamsException.getNestedMessage("failed: ", ex);
        System.out.println(msg);
        throw new UamsOperationException(msg);
      }


    rejectDelay = 1000 * props.getInt(PN_REJECT_DELAY, DEFAULT_REJECT_DELAY);
    readOnly  = props.getBoolean(PN_READONLY, DEFAULT_READONLY);
    inactiveTimeOut = props.getInt(PN_INACTIVE_TIMEOUT, DEFAULT_INACTIVE_TIMEOUT);
  }

  public void terminate() throws UamsOperationException {
    service = null;
    defaultReadManager = null;
  }

  public UamsService getService() {
    return service;
  }

  protected UamsService createService() {
    return new SimplifiedAuth ();
  }


  protected class SimplifiedAuth implements UamsAuthenticationService {
    /**
     * Caches the manager resolved for each target name so UamsSystem is asked once per target; a
     * failed lookup caches nothing, so it is retried on the next call.
     */
    protected Hashtable knownManagers = new Hashtable();

    public UamsAuthenticationContext authenticate(UamsAuthenticationContext ctx,
      String name, UamsCredential cred, String target_name, long req_flags, long req_time, Object in_data) {
      UamsUser user = null;
      // Bit 4 of req_flags selects impersonation, which skips the new-credential requirement, the
      // credential check and every write to the store.
      boolean impersonation = ((req_flags & 4L) != 0);

      UamsCredential newCredential = null;
      //A credential should be supplied in credential change mode - or else (in some weird cases)
      //we might change credentials by mistake to undefined or so...
      if ((req_flags & 1L) != 0) {
        if (!impersonation) {
          // The new credential may arrive alone or under new_credential in a Hashtable, the two
          // shapes the login servlet produces; any other in_data leaves it null.
          if (in_data instanceof UamsCredential) {
            newCredential = (UamsCredential)in_data;
          }
          //Maybe we've been sent new credential via data hashtable
          if (in_data instanceof Hashtable) {
            Hashtable ht = (Hashtable)in_data;
            newCredential = (UamsCredential)ht.get("new_credential");
          }
          if (newCredential == null) {
            //!!! Credential flag set but no credential passed - FAIL the authentication now !
            DebugLog.log(name, getClass().getName(), "authenticate()",
                         "FAILED : Credential flag was set but no credential supplied");
            return AuthContext.VERIF_FAILED_CTX;
          }
        }
      }

      UamsObjectManager uomWrite, uomRead;
      // A named target uses one manager for both reading and writing; without a target, the
      // module's default read and write managers are used.
      if (target_name != null) {
        UamsObjectManager manager = (UamsObjectManager)knownManagers.get(target_name);
        if (manager == null) {
          try {
            uomRead = uomWrite = (UamsObjectManager)UamsSystem.getService(m_secret, target_name);
          }
          catch (Exception ex) {
            DebugLog.log(name, getClass().getName(), "authenticate()",
                         "REJECTED : Not found StorageService for " + target_name);
            return AuthContext.REJECTED_CTX;
          }
          knownManagers.put(target_name, uomRead);
        }
        else {
          uomWrite = uomRead = manager;
        }
      }
      else {
        uomRead = defaultReadManager;
        uomWrite = defaultWriteManager;
      }

      try {
        user = (UamsUser)uomRead.getObject(m_secret, name);
      }
      catch (UamsNotFoundException e) {
        // An unknown user is held for rejectDelay milliseconds, the same pause a wrong credential
        // gets, and an interrupt only ends the wait early.
        try {
          Thread.currentThread().sleep(rejectDelay);
        }catch (InterruptedException ex) {}
        DebugLog.log(name, getClass().getName(), "authenticate()",
                     " REJECTED : User '" + name + "' not found ");
        return AuthContext.REJECTED_CTX;

      }
      catch (UamsException uex) {
        DebugLog.log(name, getClass().getName(), "authenticate()",
                     " FAILED ");
        // Status 3 carries the store's exception as out data, where the login servlet reads its
        // message.
        return new AuthContext(3, 0L, null, uex);
      }
      catch (Exception ex) {
        String msg = UamsException.getNestedMessage(" FAILED: ", ex);
        DebugLog.log(name, getClass().getName(), "authenticate()", msg);
        return new AuthContext(3, 0L, null,
          new UamsOperationException(msg));
      }

      // Needs a ticket credential and a true result from checkImpersonationAccess; with this
      // class's version, which returns false, every impersonation is rejected.
      if (impersonation) {
        //Check impersonation access - if failed (or not supported) - return REJECTED
        if (!(cred instanceof UamsTicketCredential) ||
            !checkImpersonationAccess(user, ((UamsTicketCredential)cred).getTicket(), null, name, cred,
                                      target_name, req_flags, req_time, in_data)) {
          DebugLog.log(user.getName(), getClass().getName(), "authenticate()",
                       " REJECTED : Impersanation check failed for user : " + user.toString());
          return AuthContext.REJECTED_CTX;
        }
      }


      boolean isCredOK =  impersonation? true : user.checkCredentials(cred);
      if (!isCredOK) {
        // Reporting runs only for a wrong credential when a bundle is configured. appId comes from
        // the in_data Hashtable or defaults to N/A, and any reporting error is printed and ignored
        // so authentication still finishes.
        if (logEvents != null) {
          try {
            // Report user login failure event to UamsLogging service
            String clientHost = "N/A";
            String accessHost = "N/A";
            String appId = "N/A";
            if(in_data!=null && in_data instanceof Hashtable){
              appId = (String)((Hashtable)in_data).get("appId");
              if(appId==null) appId="N/A";
            }
            String ticket = "N/A";
            long userStatus = user.flagsToLong();

            logEvents.reportLOGIN_FAILUREEvent("UAMS", ticket,"UAMS",accessHost, clientHost, appId.trim() , userStatus, name);

          } catch(Exception ex ){
            String msg = UamsException.getNestedMessage("<< UAMS >> Warning: failed to report reportLOGIN_FAILUREEvent event : ", ex);
            System.out.println(msg);
          }
        }
      }

      long flags = user.flagsToLong();
      boolean isLocked =  (flags & UamsUserInfo.ACCOUNT_LOCKED) != 0;
      boolean isDisabled = (flags & UamsUserInfo.ACCOUNT_DISABLED) != 0;
      boolean isExpired =  (flags & UamsUserInfo.ACCOUNT_EXPIRED) != 0;
      // 0x800 is the same bit as the 2048L that is cleared after a new credential is stored.
      boolean isCredExpired = ((flags & UamsUserInfo.CREDENTIAL_EXPIRED) != 0) || ((flags & 0x800L) != 0);
      boolean isIneffective = (flags & UamsUserInfo.ACCOUNT_INEFFECTIVE) != 0;
      // inactivity measured in days since the last successful login
      boolean isInactiveTimedOut = isCredOK && !isDisabled && (inactiveTimeOut > 0) && ((flags & UamsUserInfo.ACCOUNT_ACTIVE) != 0) && ( ( (System.currentTimeMillis() - user.getLoginDate(true))/8.64E07 ) > inactiveTimeOut);

      // Success needs a correct credential and none of the locked, inactive, disabled, ineffective
      // or expired states; otherwise the reject branch below runs.
      if( isCredOK && !isLocked && !isInactiveTimedOut && !isDisabled && !isIneffective && !isExpired) {
        if (isCredExpired && newCredential == null) { //Credential expired and no new one supplied
          // Status 2 returns the flags without touching the store, so the login date and bad-login
          // count stay as they were. A later call that supplies a new credential gets past this
          // point.
          return new AuthContext(2, flags, null, null);
        }
        else {
          // In read-only mode or under impersonation nothing is written, and the flags returned
          // are those loaded from the store.
          if (!readOnly && !impersonation) {
            user.setLoginDate(true);
            user.setBadLoginCount(0);
            user.setFlags(UamsUserInfo.ACCOUNT_ACTIVE);
            //Set new credential if any
            if (newCredential != null) {
              user.setCredentials(newCredential);
              user.clearFlags(2048L); //No force change now
            }
            try {
              uomWrite.setObject(m_secret, user);
            }
            catch (UamsOptimisticLockException olex) {
              DebugLog.log(user.getName(), getClass().getName(), "authenticate():complete", "optimistic lock");
              // A concurrent update of the same user ends the call with status 4 and the lock
              // exception.
              return new AuthContext(4, 0L, null, olex);
            }
            catch (UamsVerificationException uve) {
              DebugLog.log(user.getName(), getClass().getName(), "authenticate()",
                     "FAILED: The user " + user.toString() + " did not pass a consistency verification : " + uve);
              return AuthContext.VERIF_FAILED_CTX;
            }
            catch (UamsException uexx) {
              String msg = UamsException.getNestedMessage("FAILED: ", uexx);
              System.out.println(msg);
              DebugLog.log(user.getName(), getClass().getName(), "authenticate()", msg);
              return new AuthContext(3, 0L, null, uexx);
            }
            catch (Exception exx) {
              String msg = UamsException.getNestedMessage("FAILED: ", exx);
              System.out.println(msg);
              DebugLog.log(user.getName(), getClass().getName(), "authenticate()", msg);
              return new AuthContext(3, 0L, null,
                new UamsOperationException(msg));
            }
          }
          // Re-read after the updates so the returned flags include the active bit set above and
          // reflect any cleared bit.
          flags = user.flagsToLong();
          //Success - complete
          AuthContext outCtx = new AuthContext(1, flags, null, null);
          DebugLog.log(user.getName(), getClass().getName(), "authenticate()", " COMPLETE: " + user.toString());
          return outCtx;
        }
      }
      else {
        if (!readOnly && !impersonation) {
          //Wrong credentials - set bad login count
          if (!isCredOK) {
            user.setLoginDate(false);
            user.setBadLoginCount(user.getBadLoginCount() + 1);
          }
          if (isInactiveTimedOut) {
            DebugLog.log(user.getName(), getClass().getName(), "authenticate()",
                         " REJECTED : Account disabled due to InactiveTimedOut");
            // The disabled flag is stored with the counters, so on the next attempt the account
            // fails through isDisabled instead of the timeout check.
            user.setFlags(UamsUserInfo.ACCOUNT_DISABLED);
            flags = user.flagsToLong();
          }
          try {
            uomWrite.setObject(m_secret, user);
          }
          catch (UamsOptimisticLockException olex) {
            DebugLog.log(user.getName(), getClass().getName(), "authenticate():reject", "optimistic lock");
            return new AuthContext(4, 0L, null, olex);
          }
          catch (UamsException uex) {
            String msg = UamsException.getNestedMessage("FAILED: ", uex);
            System.out.println(msg);
            DebugLog.log(user.getName(), getClass().getName(), "authenticate()", msg);
            return new AuthContext(3, 0L, null, uex);
          }
          catch (Exception ex) {
            String msg = UamsException.getNestedMessage("FAILED: ", ex);
            System.out.println(msg);
            DebugLog.log(user.getName(), getClass().getName(), "authenticate()", msg);
            return new AuthContext(3, 0L, null,
              new UamsOperationException(msg));
          }
        }
        // Returned flags depend on the case: a locked account reports only ACCOUNT_LOCKED, a
        // correct credential on another rejected account reports the full flags, and a wrong
        // credential reports 0.
        AuthContext outCtx = new AuthContext(4,
            isLocked? UamsUserInfo.ACCOUNT_LOCKED: (isCredOK? flags : 0L), null, null);
        if (!isCredOK) {
          try {
            DebugLog.log(user.getName(), getClass().getName(), "authenticate()",
                         " REJECTED : Wrong Credential");
            // The pause follows the store update, so the bad-login count is saved before the
            // caller waits.
            Thread.currentThread().sleep(rejectDelay);
          }catch (InterruptedException ex) {}
        }
        return outCtx;
      }
    }


    /**
     * Hook for impersonation checks; returning true lets an impersonated login skip the credential
     * check and any store update.
     */
    protected boolean checkImpersonationAccess(UamsUser user, String impersonatorTicket, UamsAuthenticationContext ctx,
                                               String name, UamsCredential cred, String target_name, long req_flags, long req_time,
                                               Object in_data) {
      //A base class implementation always return FALSE, ie does not allow impersonation access
      //A derived class should override this method and implement this functionality in some smarter way
      return false;
    }

    protected boolean checkUser(UamsUser user) {
      return true;
    }
    protected class CheckFlagsRes {
      protected int status;
      protected long userStatus;
    }
  }
}
