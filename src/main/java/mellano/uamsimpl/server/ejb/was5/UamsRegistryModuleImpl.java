package mellano.uamsimpl.server.ejb.was5;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import com.ibm.websphere.security.CertificateMapFailedException;
import com.ibm.websphere.security.CertificateMapNotSupportedException;
import com.ibm.websphere.security.CustomRegistryException;
import com.ibm.websphere.security.EntryNotFoundException;
import com.ibm.websphere.security.NotImplementedException;
import com.ibm.websphere.security.PasswordCheckFailedException;
import com.ibm.websphere.security.Result;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.websphere.security.cred.WSCredential;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * UAMS module that implements the WebSphere registry interfaces.
 */
public class UamsRegistryModuleImpl extends UamsAbstractModule
{
public static final String           PN_TICKET_HELPER      = "ticket.helper";
public static final String           PN_UAMS_LOGIN_SP      = "step.loginsp";
public static final String           PN_UAMS_ROLE_HIERARCHY= "role.hierarchy";
public static final String           PN_LOCAL_HOST         = "local.host";
public static final String           PN_ACCESS_HOST        = "access.host";
public static final String           DEFAULT_LOCAL_HOST    = "UamsClient";
public static final String           DEFAULT_ACCESS_HOST   = "UamsServer";

public static final String           DEFAULT_WS_USER_DEF_NAME= "system";
public static final String           PN_WS_USER_NAME       = "system.user";
public static final String           DEFAULT_WS_PASSWORD   = "Websphere0";
public static final String           PN_WS_PASSWORD        = "system.password";
public static final String           PN_WS_REALM_NAME      = "system.realm.name";
public static final String           DEFAULT_WS_REALM_NAME = "customRealm";

protected UamsTicketHelper           ticket_helper         = null;
protected String                     ticket                = null;
protected Object                     m_secret              = null;
protected String                     localHost             = null;
protected String                     accessHost            = null;
protected UamsLoginSP                loginSP               = null;
protected UamsRoleHierarchyService   roleHS                = null;
protected String                     systemUser            = null; 
protected String                     systemPassword        = null;
protected String                     realmName             = null;

/**
 * Initialize the module with parameters obtained during configration activation.
 */
public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
{
  super.init(ctx, props);
    
  String name = props.getString(PN_TICKET_HELPER, null);
  if (name == null)
    throw new UamsConfigurationException("Not configured: " + PN_TICKET_HELPER);
    
  ticket_helper = (UamsTicketHelper)ctx.lookup(name);
  if (ticket_helper == null)
    throw new UamsOperationException("Service not found: " + name);

  name = props.getString(PN_UAMS_LOGIN_SP, null);
  if (name == null)
    throw new UamsConfigurationException("Not configured: " + PN_UAMS_LOGIN_SP);
    
  loginSP = (UamsLoginSP)ctx.lookup(name);
  if (loginSP == null)
    throw new UamsOperationException("Service not found: " + name);
  
  name = props.getString(PN_UAMS_ROLE_HIERARCHY, null);
  if (name == null)
    throw new UamsConfigurationException("Not configured: " + PN_UAMS_ROLE_HIERARCHY);
    
  roleHS = (UamsRoleHierarchyService)ctx.lookup(name);
  if (roleHS == null)
    throw new UamsOperationException("Service not found: " + name);

  localHost = props.getString(PN_LOCAL_HOST, DEFAULT_LOCAL_HOST);
  accessHost = props.getString(PN_ACCESS_HOST, DEFAULT_ACCESS_HOST);

  systemUser = props.getString(PN_WS_USER_NAME, DEFAULT_WS_USER_DEF_NAME);
    
  systemPassword = props.getSensitiveString(PN_WS_PASSWORD, DEFAULT_WS_PASSWORD);
  
  realmName = props.getString(PN_WS_REALM_NAME, DEFAULT_WS_REALM_NAME);  
}

/**
 * Create an UAMS module service.
 */
protected UamsService createService() throws UamsOperationException
  {return new TraceUamsRegistryImpl();}

/**
 * Release resources acquired for the module.
 */
public void terminate() throws UamsOperationException
{
  super.terminate();

  ticket_helper = null;
  loginSP = null;  
  roleHS = null;
}

/**
 * UAMS user registry implementation.
 */
protected class UamsRegistryImpl implements UserRegistry, UamsService
{

/**
 * Initialize the custom UAMS user registry.
 */
public void initialize(Properties props) throws CustomRegistryException
{
}

/**
 * Validates password for the UAMS user.
 * The configured system user is checked against the configured system password.
 * If the user name is an UAMS ticket, only its validity is checked.
 * Otherwise a valid ticket among the caller subject principals is accepted, and
 * failing that the user is logged in with UamsLoginSP.
 * On success the ticket string (or the system user name) is returned to the caller.
 */
public String checkPassword(String userSecurityName, String passwd) throws PasswordCheckFailedException, CustomRegistryException
{
  String ticket = null;
  if (userSecurityName.equals(systemUser))
  {
    if (passwd.equals(systemPassword))
      return systemUser;
    else {
      PasswordCheckFailedException pex 
        = new PasswordCheckFailedException("Password of the system user "+userSecurityName+" is not valid");
      DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, pex);  
      throw pex;
    }
  }

  if (ticket_helper == null)
  {
    CustomRegistryException ex = new CustomRegistryException("Failed to access ticket helper from UAMS registry");
    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);  
    throw ex;
  }

  try 
  {
    //login from a real user that has the ticket in the name -> password not needed, just ticket check is required
    if (ticket_helper.isTicket(m_secret,userSecurityName))
    {
      if (ticket_helper.isValid(m_secret,userSecurityName))
      {
        ticket = userSecurityName;
        return ticket;
      }
      else {
        CustomRegistryException ex = new CustomRegistryException("UAMS ticket is not valid for user "+userSecurityName);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, ex);
        throw ex;
      }
    }
    else
    {
      Subject callSub = WSSubject.getCallerSubject(); 
      if (callSub != null)
      {
        Iterator iter =  callSub.getPrincipals().iterator();
        while(iter.hasNext())
        {
          try
          {
            Principal pr = (Principal)iter.next();
            if (ticket_helper.isValid(m_secret, pr.getName()))
            {
              ticket = pr.getName();
              DebugLog.log("N/A", "UamsRegistry.checkPassword:callSub: ticket is valid "+ticket);
              return ticket;
            }
          }
          catch(UamsException e)
          {
            e.printStackTrace();
            throw new Error(UamsException.getNestedMessage(e));
          }
        }
      }
    }
    
    // do the regular login to obtain the ticket
    Hashtable indata = new Hashtable();
    LoginInputData data
      = new LoginInputData(userSecurityName, new UamsPasswordCredential(new String(passwd)), null,
                           0L, localHost, accessHost, indata);
    UamsLoginContext ctx = loginSP.login(null, data).getLoginCtx();
    if (ctx != null && ctx.getStatus() == 1)
    {
      ticket = ctx.getTicket();
      return ticket;
    }
    else
    {
      PasswordCheckFailedException pex 
        = new PasswordCheckFailedException("Login cannot be completed for user "+userSecurityName);
      DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, pex);  
      throw pex;
    }  
  }
  catch(CustomRegistryException e)  { throw e; }
  catch(PasswordCheckFailedException e)  { throw e; }
  catch(UamsException e)  { throw new CustomRegistryException(e.getMessage(), e);  }
  catch(WSSecurityException e)  {
    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, e);
    throw new CustomRegistryException(e.getMessage(), e);
  }
  catch(Exception e)  {
    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, e);
    throw new CustomRegistryException(e.getMessage(), e);
  }
}

/**
 * Maps authentication data to a valid user name.
 * @param cert Authentication data.
 * @return User name for the authentication data.
 * @exception com.ibm.websphere.security.CertificateMapFailedException Unable to map the certificate chain to a user.
 * @exception com.ibm.websphere.security.CertificateMapNotSupportedException The subject name of the certificate cannot be obtained.
 * @exception com.ibm.websphere.security.CustomRegistryException Miscellaneous error.
 */
public String mapCertificate(X509Certificate[] cert) throws CertificateMapNotSupportedException, CertificateMapFailedException, CustomRegistryException
{
  String name = null;
  X509Certificate cert1 = cert[0];
  try
  {
    name = cert1.getSubjectDN().getName();
  }
  catch (Exception ex)
  {
    DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
    throw (new CertificateMapNotSupportedException(ex.getMessage(), ex));
  }

  if (! isValidUser(name))
  {
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "User not valid: "+name);
    throw (new CertificateMapFailedException("User " + name + " is not valid"));
  }
  return name;
}

/**
 * Gets the realm name of this registry.
 * @return The realm name for this custom registry.
 * @exception CustomRegistryException Miscellaneous error.
 */
public String getRealm() throws CustomRegistryException
  {return realmName;}

/**
 * Gets a list of userSecurityName values for this registry.
 * @param pattern The pattern-match string.
 * @param limit The maximum number of entries retured.
 * @return Result The result object.
 * @exception CustomRegistryException Miscellaneous error.
 */
public Result getUsers(String pattern, int limit) throws CustomRegistryException
{
  List allUsers = new ArrayList();
  if (systemUser != null && systemUser.equals(pattern))
    allUsers.add(systemUser);
  
  Result result = new Result();
  result.setList(allUsers);
    
  return result;
}

/**
 * Gets the user display name for the user.
 * @param userSecurityName The user security name.
 * @return The user display name of the user.
 * @exception CustomRegistryException Miscellaneous error.
 * @exception EntryNotFoundException The entry does not exist.
 */
public String getUserDisplayName(String userSecurityName) throws CustomRegistryException, EntryNotFoundException
{
  String displayName = null;
  if (! isValidUser(userSecurityName))
  {
    EntryNotFoundException nsee = new EntryNotFoundException("User " + userSecurityName + " is not valid");
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, nsee);  
    throw nsee;
  }
  return displayName;
}

/**
 * Gets the unique ID for the user.
 * @param userSecurityName The user security name.
 * @return The unique ID of the user.
 * @exception CustomRegistryException Miscellaneous error.
 * @exception EntryNotFoundException The entry does not exist.
 */
public String getUniqueUserId(String userSecurityName) throws CustomRegistryException, EntryNotFoundException
{
  return userSecurityName;
}

/**
 * Gets the user security name for the user.
 * @param uniqueUserId The user's unique ID.
 * @return The user security name of the user.
 * @exception CustomRegistryException Miscellaneous error.
 * @exception EntryNotFoundException The entry does not exist.
 */
public String getUserSecurityName(String uniqueUserId) throws CustomRegistryException, EntryNotFoundException
{
  return uniqueUserId;
}

/**
 * Determines if the user has a valid security name.
 * @param userSecurityName The user security name.
 * @return <code>boolean</code> <code>true</code> The user has a valid security name.<br/><code>false</code> The user has an invalid security name.
 * @exception CustomRegistryException Miscellaneous error.
 */
public boolean isValidUser(String userSecurityName) throws CustomRegistryException
{
  boolean isValid = false;
  return isValid;
} 

/**
 * Gets a list of security-relevant group names for this registry.
 * @param pattern The pattern-match string.
 * @param limit The maximum number of entries retured.
 * @exception CustomRegistryException Miscellaneous error.
 */
public Result getGroups(String pattern, int limit) throws CustomRegistryException
{
  List allGroups = new ArrayList();
  Result result = new Result();
  result.setList(allGroups);
  return result;
}

/**
 * Gets the group display name for the group.
 * @param groupSecurityName The group security name.
 * @return The group display name of the group.
 * @exception CustomRegistryException Miscellaneous error.
 * @exception EntryNotFoundException The entry does not exist.
 */
public String getGroupDisplayName(String groupSecurityName) throws CustomRegistryException, EntryNotFoundException
{
  String displayName = null;
  if (! isValidGroup(groupSecurityName))
  {
    EntryNotFoundException nsee = new EntryNotFoundException("Group " + groupSecurityName + " is not valid");
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, nsee);  
    throw nsee;
  }
  return displayName;
}

/**
 * Gets the unique ID for the group.
 * @param groupSecurityName The group security name.
 * @return The unique ID of the group.
 * @exception CustomRegistryException Miscellaneous error.
 * @exception EntryNotFoundException The entry does not exist.
 */
public String getUniqueGroupId(String groupSecurityName) throws CustomRegistryException, EntryNotFoundException
{
  return groupSecurityName;
}

/**
 * Gets the unique group IDs of the user.
 * The system user belongs to group "001"; for a valid UAMS ticket the roles
 * from the role hierarchy service are returned.
 *
 * @param uniqueUserId The user's unique ID.
 * @return List An <code>ArrayList</code> of group's unique IDs the user belongs to.
 * @exception CustomRegistryException Miscellaneous error.
 * @exception EntryNotFoundException The entry does not exist.
 */
public List getUniqueGroupIds(String uniqueUserId) throws CustomRegistryException, EntryNotFoundException
{
  List uniqueGrpIds = new ArrayList();
  if (uniqueUserId.equals(systemUser)) {
    uniqueGrpIds.add("001");
    return uniqueGrpIds;
  }
  
  try 
  {
    if (ticket_helper.isTicket(m_secret,uniqueUserId))
    {
      if (ticket_helper.isValid(m_secret,uniqueUserId))
      {
        UamsEnumeration roles = roleHS.getRoles(null, uniqueUserId);
        while(roles.hasMore())
          uniqueGrpIds.add(roles.next());
      }
      else {
        CustomRegistryException ex1 = new CustomRegistryException("UAMS ticket is not valid for user "+uniqueUserId);
        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, ex1);
        throw ex1;
      }
    }
  } catch (UamsException ex) {
    throw new CustomRegistryException(ex.getMessage(), ex);
  }
  DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_AUTHORIZATION_SERVICE, 
             "CustomRegistry user "+uniqueUserId+" roles "+uniqueGrpIds.toString());
  return uniqueGrpIds;
}

/**
 * Gets the group security name for the group.
 * @param uniqueGroupId The group's unique ID.
 * @return The group security name of the group.
 * @exception CustomRegistryException Miscellaneous error.
 * @exception EntryNotFoundException The entry does not exist.
 */
public String getGroupSecurityName(String uniqueGroupId) throws CustomRegistryException, EntryNotFoundException
{
  String grpSecName = null;
  if (grpSecName == null)
  {
    EntryNotFoundException ex = new EntryNotFoundException("Cannot obtain group security name for "+uniqueGroupId);
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, ex);  
    throw ex;
  }
  return grpSecName;
}

/**
 * Determines if the supplied group has a valid security name.
 * @param groupSecurityName The group security name.
 * @return <code>boolean</code> <code>true</code> The group has a valid security name.<br/><code>false</code> The group has an invalid security name.
 * @exception CustomRegistryException Miscellaneous error.
 */
public boolean isValidGroup(String groupSecurityName) throws CustomRegistryException
{
  boolean isValid = false;
  return isValid;
}

/**
 * Gets a list of group names to which the user belongs.
 * @param userName The userSecurityName to obtain groups.
 * @return A list of group security names.
 * @exception CustomRegistryException Miscellaneous error.
 * @exception EntryNotFoundException The entry does not exist.
 */
public List getGroupsForUser(String userName) throws CustomRegistryException, EntryNotFoundException
{
  List grpsForUser = new ArrayList();
  return grpsForUser;
}

/**
 * Gets a list of users belonging to a group.
 * @param groupSecurityName The group security name.
 * @param limit maximum number of entries returned.
 * @return Result The result object.
 * @exception NotImplementedException
 * @exception EntryNotFoundException The entry does not exist.
 * @exception CustomRegistryException Miscellaneous error.
 */
public Result getUsersForGroup(String groupSecurityName, int limit) 
  throws NotImplementedException, EntryNotFoundException, CustomRegistryException
{
  List usrsForGroup = new ArrayList();
  Result result = new Result();
  result.setList(usrsForGroup);
  return result;
}

/**
 * Create the WebSphere Credential for the given security name. The method returns null.
 *
 * @param userSecurityName The user's security name.
 * @return WSCredential The WebSphere credential for the specified userSecurityName.
 * @exception CustomRegistryException Miscellaneous error.
 * @exception NotImplementedException
 * @exception EntryNotFoundException The entry does not exist.
 */
public WSCredential createCredential(String userSecurityName) throws CustomRegistryException, NotImplementedException, EntryNotFoundException
{
  return null;
}

}

/**
 * Wrapper for tracing UAMS registry activities.
 */
protected class TraceUamsRegistryImpl extends UamsRegistryImpl
{
protected TraceUamsRegistryImpl()
  {super();}

public void initialize(Properties props) throws CustomRegistryException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("props", (props == null ? "null" : props));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  super.initialize(props);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable(); 
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }
}

public String checkPassword(String userSecurityName, String passwd) throws PasswordCheckFailedException, CustomRegistryException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("userSecurityName", (userSecurityName == null ? "null" : userSecurityName));
    params.put("passwd", (passwd == null ? "null" : "*****"));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  String returnObject = super.checkPassword(userSecurityName, passwd);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public String mapCertificate(X509Certificate[] cert) throws CertificateMapNotSupportedException, CertificateMapFailedException, CustomRegistryException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("cert", (cert == null ? "null" : (Object) cert));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  String returnObject = super.mapCertificate(cert);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public boolean isValidUser(String userSecurityName) throws CustomRegistryException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("userSecurityName", (userSecurityName == null ? "null" : userSecurityName));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  boolean returnObject = super.isValidUser(userSecurityName);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();    
    params.put("returnObject", (new Boolean(returnObject)));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public String getRealm() throws CustomRegistryException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  String returnObject = super.getRealm();

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public Result getUsers(String pattern, int limit) throws CustomRegistryException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("pattern", (pattern == null ? "null" : pattern));
    params.put("limit", (new Integer(limit)));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  Result returnObject = super.getUsers(pattern, limit);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public String getUserDisplayName(String userSecurityName) throws CustomRegistryException, EntryNotFoundException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("userSecurityName", (userSecurityName == null ? "null" : userSecurityName));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  String returnObject = super.getUserDisplayName(userSecurityName);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public String getUniqueUserId(String userSecurityName) throws CustomRegistryException, EntryNotFoundException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("userSecurityName", (userSecurityName == null ? "null" : userSecurityName));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  String returnObject = super.getUniqueUserId(userSecurityName);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public String getUserSecurityName(String uniqueUserId) throws CustomRegistryException, EntryNotFoundException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("uniqueUserId", (uniqueUserId == null ? "null" : uniqueUserId));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  String returnObject = super.getUserSecurityName(uniqueUserId);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public Result getGroups(String pattern, int limit) throws CustomRegistryException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("pattern", (pattern == null ? "null" : pattern));
    params.put("limit", (new Integer(limit)));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  Result returnObject = super.getGroups(pattern, limit);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public String getGroupDisplayName(String groupSecurityName) throws CustomRegistryException, EntryNotFoundException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("groupSecurityName", (groupSecurityName == null ? "null" : groupSecurityName));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  String returnObject = super.getGroupDisplayName(groupSecurityName);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public boolean isValidGroup(String groupSecurityName) throws CustomRegistryException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("groupSecurityName", (groupSecurityName == null ? "null" : groupSecurityName));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  boolean returnObject = super.isValidGroup(groupSecurityName);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();    
    params.put("returnObject", (new Boolean(returnObject)));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public String getUniqueGroupId(String groupSecurityName) throws CustomRegistryException, EntryNotFoundException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("groupSecurityName", (groupSecurityName == null ? "null" : groupSecurityName));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  String returnObject = super.getUniqueGroupId(groupSecurityName);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public List getUniqueGroupIds(String uniqueUserId) throws CustomRegistryException, EntryNotFoundException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("uniqueUserId", (uniqueUserId == null ? "null" : uniqueUserId));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  List returnObject = super.getUniqueGroupIds(uniqueUserId);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public String getGroupSecurityName(String uniqueGroupId) throws CustomRegistryException, EntryNotFoundException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("uniqueGroupId", (uniqueGroupId == null ? "null" : uniqueGroupId));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  String returnObject = super.getGroupSecurityName(uniqueGroupId);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public List getGroupsForUser(String userName) throws CustomRegistryException, EntryNotFoundException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("userName", (userName == null ? "null" : userName));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  List returnObject = super.getGroupsForUser(userName);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public Result getUsersForGroup(String groupSecurityName, int limit) throws NotImplementedException, EntryNotFoundException, CustomRegistryException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("groupSecurityName", (groupSecurityName == null ? "null" : groupSecurityName));
    params.put("limit", (new Integer(limit)));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  Result returnObject = super.getUsersForGroup(groupSecurityName, limit);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

public WSCredential createCredential(String userSecurityName) throws CustomRegistryException, NotImplementedException, EntryNotFoundException
{
  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();          
    params.put("userSecurityName", (userSecurityName == null ? "null" : userSecurityName));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
  }

  WSCredential returnObject = super.createCredential(userSecurityName);

  if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
  {
    Hashtable params = new Hashtable();      
    params.put("returnObject", (returnObject == null ? "null" : returnObject));
    DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
  }

  return returnObject;
}

}

}
