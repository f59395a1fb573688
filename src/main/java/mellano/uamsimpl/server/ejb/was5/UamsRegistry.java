/*
 * Implements the WebSphere UserRegistry interface by forwarding each call to another UserRegistry
 * obtained from UamsSystem under the service name "UamsWSUserRegistry". initialize must run first,
 * because it looks up and initializes that delegate. Every forwarding method returns the
 * delegate's result unchanged. Checked exceptions named in its own throws clause are rethrown as
 * they are, and any other exception is wrapped with its message and cause. mapCertificate wraps
 * into CertificateMapNotSupportedException; every other method wraps into CustomRegistryException.
 */
package mellano.uamsimpl.server.ejb.was5;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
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
import com.ibm.websphere.security.cred.WSCredential;

import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;

public class UamsRegistry implements UserRegistry 
{

	/**
	 * Null until initialize succeeds; a call made before that throws NullPointerException inside
	 * the try, and the generic catch turns it into the method's wrapper exception.
	 */
	protected UserRegistry registry_service = null;
	
	/**
	 * Does no work; all setup happens in initialize.
	 */
	public UamsRegistry() throws RemoteException
	{
	}

	//----------------------------------------------------
	public  void initialize(Properties env)
	//----------------------------------------------------
	throws CustomRegistryException, RemoteException
	{
		try
		{
			// The lookup's result is cast to UserRegistry, so a service of another type fails here
			// with ClassCastException.
			registry_service = (UserRegistry) UamsSystem.getService(null, "UamsWSUserRegistry");
			
			// A missing service is logged as a connectivity error and then thrown.
			if(registry_service == null)
			{
				CustomRegistryException ex = new CustomRegistryException("UamsWSUserRegistry not configured");
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, ex);
				throw ex;
			}			
			// The container's properties are passed through unchanged to the delegate.
			registry_service.initialize(env);
		}
		catch (CustomRegistryException e)
		{
			// Catching CustomRegistryException first lets the exception thrown just above pass
			// through unwrapped.
			throw e;
		}
		catch (UamsException e)
		{
			// A UamsException from the service lookup is turned into the registry's own exception
			// type, keeping message and cause.
			throw new CustomRegistryException(e.getMessage(), e);
		}
		catch (RemoteException e)
		{
			throw e;
		}
	}

	public  String checkPassword(java.lang.String userSecurityName,
			java.lang.String password)
				throws PasswordCheckFailedException, CustomRegistryException, RemoteException
		{
				try
				{
					// The delegate decides the result; a PasswordCheckFailedException reaches the
					// container unwrapped, so a wrong password stays distinct from a registry
					// failure.
					return registry_service.checkPassword(userSecurityName, password);
				}
				catch (PasswordCheckFailedException e)
				{
					throw e;
				}
				catch (CustomRegistryException e)
				{
					throw e;
				}				
				catch (RemoteException e)
				{
					throw e;
				}
				catch (Exception e)
				{
					throw new CustomRegistryException(e.getMessage(),e);
				}
		}
			
	public  String mapCertificate(X509Certificate[] certChain)
			throws CertificateMapNotSupportedException, CertificateMapFailedException, CustomRegistryException, RemoteException
	{
			try
			{
				// Only this method wraps unexpected failures in
				// CertificateMapNotSupportedException instead of CustomRegistryException.
				return registry_service.mapCertificate(certChain);
			}
			catch(CertificateMapNotSupportedException e)
			{
				throw e;
			}
			catch(CertificateMapFailedException e)
			{
				throw e;
			}
			catch(CustomRegistryException e)
			{
				throw e;
			}
			catch(RemoteException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				throw new CertificateMapNotSupportedException(e.getMessage(),e);	
			}
	}
	
	//
	// Authentication
	//
	public  String getRealm()	throws CustomRegistryException, RemoteException
	{
	try
	{
		// The realm string comes from the delegate with no change.
		return registry_service.getRealm();
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	//
	// User Information
	//
	public  Result getUsers(java.lang.String pattern, int limit)
			throws CustomRegistryException, RemoteException
	{
	try
	{
		// pattern and limit are handed over unchanged, so their meaning and limits depend on the
		// delegate.
		return registry_service.getUsers(pattern, limit);
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	public  String getUserDisplayName(java.lang.String userSecurityName)
			throws CustomRegistryException, EntryNotFoundException, RemoteException
	{
	try
	{
		// EntryNotFoundException is rethrown before the generic catch, so an unknown user is still
		// reported as such.
		return registry_service.getUserDisplayName(userSecurityName);
	}
	catch(EntryNotFoundException e)
	{
		throw e;
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	public  String getUniqueUserId(java.lang.String userSecurityName)
			throws CustomRegistryException, EntryNotFoundException, RemoteException
	{
	try
	{
		// Same pass-through as the other lookups, mapping a security name to the delegate's unique
		// id.
		return registry_service.getUniqueUserId(userSecurityName);
	}
	catch(EntryNotFoundException e)
	{
		throw e;
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	public  String getUserSecurityName(java.lang.String uniqueUserId)
			throws CustomRegistryException, EntryNotFoundException, RemoteException
	{
	try
	{
		// The reverse of getUniqueUserId; the delegate does the mapping.
		return registry_service.getUserSecurityName(uniqueUserId);
	}
	catch(EntryNotFoundException e)
	{
		throw e;
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	public  boolean	isValidUser(java.lang.String userSecurityName)
			throws CustomRegistryException, RemoteException
	{
	try
	{
		// A runtime failure in the delegate becomes CustomRegistryException instead of a false
		// result.
		return registry_service.isValidUser(userSecurityName);
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	//
	// Group Information
	//
	public  Result getGroups(java.lang.String pattern, int limit)
			throws CustomRegistryException, RemoteException
	{
	try
	{
		// Group search uses the same pattern and limit handling as getUsers.
		return registry_service.getGroups(pattern, limit);
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	

	public  String	getGroupDisplayName(java.lang.String groupSecurityName)
			throws CustomRegistryException, EntryNotFoundException, RemoteException
	{
	try
	{
		// An unknown group comes back as EntryNotFoundException, and any other failure as
		// CustomRegistryException.
		return registry_service.getGroupDisplayName(groupSecurityName);
	}
	catch(EntryNotFoundException e)
	{
		throw e;
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	public  String	getUniqueGroupId(java.lang.String groupSecurityName)
			throws CustomRegistryException, EntryNotFoundException, RemoteException
	{
	try
	{
		// Same forwarding as getUniqueUserId, applied to groups.
		return registry_service.getUniqueGroupId(groupSecurityName);
	}
	catch(EntryNotFoundException e)
	{
		throw e;
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	public  List getUniqueGroupIds(java.lang.String uniqueUserId)
			throws CustomRegistryException, EntryNotFoundException, RemoteException
	{
	try
	{
		// Returns the delegate's List itself, with no copy made here.
		return registry_service.getUniqueGroupIds(uniqueUserId);
	}
	catch(EntryNotFoundException e)
	{
		throw e;
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	public  String	getGroupSecurityName(java.lang.String uniqueGroupId)
			throws CustomRegistryException, EntryNotFoundException, RemoteException
	{
	try
	{
		// Maps a unique group id back to its security name through the delegate.
		return registry_service.getGroupSecurityName(uniqueGroupId);
	}
	catch(EntryNotFoundException e)
	{
		throw e;
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	public  boolean	isValidGroup(java.lang.String groupSecurityName)
			throws CustomRegistryException, RemoteException
	{
	try
	{
		// Group validity is decided entirely by the delegate.
		return registry_service.isValidGroup(groupSecurityName);
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	
	//
	// Optional Information
	//
	public  List getGroupsForUser(java.lang.String userName)
			throws CustomRegistryException, EntryNotFoundException, RemoteException
	{
	try
	{
		// Returns the delegate's List of groups for the user, unchanged.
		return registry_service.getGroupsForUser(userName);
	}
	catch(EntryNotFoundException e)
	{
		throw e;
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
	public  Result getUsersForGroup(java.lang.String groupSecurityName, int limit)
			throws NotImplementedException, EntryNotFoundException, CustomRegistryException, RemoteException
	{
	try
	{
		// NotImplementedException is rethrown as it is, so a delegate that does not support this
		// call reports that directly.
		return registry_service.getUsersForGroup(groupSecurityName, limit);
	}
	catch(NotImplementedException e)
	{
		throw e;
	}
	catch(EntryNotFoundException e)
	{
		throw e;
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}
	
    //
    // WebSphere Object Support
    //
	public  WSCredential createCredential(java.lang.String userSecurityName)
			throws CustomRegistryException,	NotImplementedException, EntryNotFoundException, RemoteException
	{
	try
	{
		// The credential object is built by the delegate; NotImplementedException and
		// EntryNotFoundException pass through unwrapped.
		return registry_service.createCredential(userSecurityName);
	}
	catch(NotImplementedException e)
	{
		throw e;
	}
	catch(EntryNotFoundException e)
	{
		throw e;
	}
	catch(CustomRegistryException e)
	{
		throw e;
	}
	catch(RemoteException e)
	{
		throw e;
	}
	catch(Exception e)
	{
		throw new CustomRegistryException(e.getMessage(),e);	
	}
	}


}
