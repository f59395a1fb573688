/*
 * Adds authorization checks to the encryption service: before encrypting, and before and after
 * decrypting, the inner service asks the configured UamsAuthorizationService whether the session
 * may act on the crypto resource. init resolves that service from the authz.service property
 * before initializing the base module, and terminate clears it after the base module shuts down.
 * Each check first asks whether the resource is protected and returns at once if not. Otherwise it
 * builds an authorization context for the system subject with the action and a direction (once,
 * prior or post) and calls checkAccess. Only a decision of 2 becomes an operation exception, and a
 * UamsException during the check that is not already an operation exception is wrapped under a
 * separate failure code.
 */
package mellano.uamsimpl.server.crypto;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.authz.pdp.UamsDirection;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.authz.pdp.UamsAccessContextImpl;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationContextImpl;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.text.PropertiesFormatter;

/**
 * <p>
 * This encryption module is powered by authorization service. The authorization 
 * service referred may be either UAMS or 3rd party authorization, as long as 
 * it implements the {@link mellano.uams.authz.pdp.UamsAuthorizationService} interface.
 * 
 * 
 */
public class UamsAuthzEncryptionModule extends UamsEncryptionModule
{
	/**
	 * Property naming the authorization service that is looked up in the management context.
	 */
	public static final String PN_AUTHZ_SERVICE = "authz.service";
	
	
	protected UamsAuthorizationService authzService = null;
	

	/**
	 * <p>
	 * Initializes the module.
	 * 
	 * @param ctx the module management context.
	 * @param props the module configuration properties.
	 * @throws UamsOperationException on error.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
		throws UamsOperationException
	{
		// The authorization service is resolved and checked before super.init, so a missing or
		// unknown name aborts with a configuration exception without initializing the base module.
		String name = props.getString(PN_AUTHZ_SERVICE, null);
		if (name == null)
			throw new UamsConfigurationException("Service " + PN_AUTHZ_SERVICE + " was not configured.");
		
		authzService = (UamsAuthorizationService)ctx.lookup(name);
		if (authzService == null)
			throw new UamsConfigurationException("Service " + name + " was not found.");
		
		super.init(ctx, props);
	}


	/* 
	 * The termination of additional resources.
	 */
	public void terminate() throws UamsOperationException
	{
		// The base module is shut down first, and the reference is dropped afterwards.
		super.terminate();
		
		authzService = null;
	}


	public UamsService createService()
	{
		return new UamsAuthzEncryptionImpl();
	}
	
	/**
	 * <p>
	 * Encryption service implementation powered by authorization service. The encryption 
	 * permissions are checked for encryption operations.
	 */
	protected class UamsAuthzEncryptionImpl extends UamsEncryptionImpl
    {
		protected UamsAuthzEncryptionImpl()
    	{
    		super();
    	}


		/**
		 * The encryption context carries no access attributes and uses the ONCE direction. A
		 * decision of 2 produces code 1600021, while a UamsException that is not an operation
		 * exception is wrapped under 1600020 with the cause kept. The session is rendered through
		 * string concatenation, so a null session appears as the text null in the message
		 * arguments.
		 */
		protected void checkEncryptPermissions(Object session, UamsCryptoResource resource, 
				                               UamsProperties cryptoContext)
		  throws UamsSecurityException, UamsOperationException
		{
			try
			{
				if (!authzService.isProtectedResource(session, resource))
					return;
				
				UamsAuthorizationContext context = 
					new UamsAuthorizationContextImpl("UamsSystem",
							                         resource, "encrypt", 
							                         session, null, UamsDirection.ONCE);
				
				UamsAuthorizationResult result = authzService.checkAccess(context);
				if (result.getDecision() != 2)
					return;

				UamsOperationException uoe = 
					new UamsOperationException(1600021,
							                   new String[] { session + "", resource.getName() } ); 
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
				throw uoe;
			}
			catch (UamsOperationException ue)
			{
				// Operation exceptions, including the one built above, pass through unchanged so
				// the broader clause below does not rewrap them under the failure code.
				throw ue;
			}
			catch (UamsException ue)
			{
				UamsOperationException uoe = 
					new UamsOperationException(1600020,
							                   new String[] { session + "", resource.getName() }, ue); 
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
				throw uoe;
			}
		}


		/**
		 * Uses the PRIOR direction, and its only access attribute is resource.expiration, taken
		 * from the E entry of the values sent with the content, so the decision rests on the sent
		 * values alone.
		 */
		protected void checkPreDecryptPermissions(Object session, UamsCryptoResource resource, 
                                                  UamsProperties contentFromSend, UamsProperties cryptoContext)
            throws UamsSecurityException, UamsOperationException
		{
			// Logged before the protection check, so every call leaves a debug trace whether or
			// not the resource is protected.
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_ENCRYPTION_SERVICE, "checkPreDecryptPermissions session resource " + 
					session +" "+ resource.getName());
			
			try
			{
				if (!authzService.isProtectedResource(session, resource))
				{
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_ENCRYPTION_SERVICE, "checkPreDecryptPermissions session resource is not protected" + 
							session +" "+ resource.getName());
					return;
	            }
				
				UamsAccessContext accessCtx = 
					new UamsAccessContextImpl(new String[] { "resource.expiration" }, 
							                  new Object[] { contentFromSend.get("E") });
				
				UamsAuthorizationContext context = 
					new UamsAuthorizationContextImpl("UamsSystem",
							                         resource, "decrypt", 
							                         session, accessCtx, UamsDirection.PRIOR);
				UamsAuthorizationResult result = authzService.checkAccess(context);
				if (result.getDecision() != 2)
					return;

				UamsOperationException uoe = 
					new UamsOperationException(1600023,
							                   new String[] { session + "", resource.getName() } ); 
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
				throw uoe;
            }
            catch (UamsOperationException uoe)
            {
                throw uoe;
            }
			catch (UamsException ue)
			{
				// A failure of the check itself uses code 1600022, the same code the post-decrypt
				// check uses, while a decision of 2 uses 1600023 in both checks.
				UamsOperationException uoe = 
					new UamsOperationException(1600022,
							                   new String[] { session + "", resource.getName() }, ue); 
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
				throw uoe;
			}
		}

		/**
		 * Uses the POST direction and builds its attributes from the decrypted trailer rather than
		 * from the sent content.
		 */
		protected void checkPostDecryptPermissions(Object session, UamsCryptoResource resource, 
				                                   byte[] decryptedBytes, byte[] decryptedTrailer, 
				                                   UamsProperties contentFromSend, UamsProperties cryptoContext)
			throws UamsSecurityException, UamsOperationException
		{
			try
			{
				if (!authzService.isProtectedResource(session, resource))
					return;
				
				String[] accessValuesNames = new String[3];
				Object[] accessValues = new Object[3];
				 
				 
				accessValuesNames[0] = new String("resource.expiration");
				// The trailer bytes are turned into a String with the platform default charset and
				// parsed as properties, and E, U and R become resource.expiration, resource.owner
				// and resource.permission.role. The trailer is parsed again for each of the three
				// lookups.
				accessValues[0] = PropertiesFormatter.unformatProperties(new String(decryptedTrailer)).get("E");
				
				accessValuesNames[1] = new String("resource.owner");
				accessValues[1] = PropertiesFormatter.unformatProperties(new String(decryptedTrailer)).get("U");
				
				accessValuesNames[2] = new String("resource.permission.role");
				accessValues[2] = PropertiesFormatter.unformatProperties(new String(decryptedTrailer)).get("R");
				
				UamsAccessContext accessCtx =
					new UamsAccessContextImpl(accessValuesNames, accessValues);
				
				UamsAuthorizationContext context = 
					new UamsAuthorizationContextImpl("UamsSystem",
							                         resource, "decrypt", 
							                         session, accessCtx, UamsDirection.POST);
			
				
				UamsAuthorizationResult result = authzService.checkAccess(context);
				if (result.getDecision() != 2)
					return;
				
				// Example: a trailer E of 100 and a sent E of 200 add the note about a changed
				// header expiration, while both null or both 100 leave the message as the resource
				// name alone.
				StringBuffer resMsg = new StringBuffer(resource.getName());
				// compare the expiration from the trailer with the one sent in the header
				if (accessValues[0] == null ? contentFromSend.get("E") != null
						: !accessValues[0].equals(contentFromSend.get("E")))
					resMsg.append(". Note: Probably expiration time was changed in the header");
				
				// Unlike the other denials, the second message argument here is the possibly
				// annotated resource name.
				UamsOperationException uoe = 
					new UamsOperationException(1600023,
							                   new String[] { session + "", resMsg.toString() }); 
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
				throw uoe;
			}
			catch (UamsOperationException uoe)
			{
				throw uoe;
			}
			catch (UamsException ue)
			{
				// Wrapped with the original exception as cause, using the plain resource name
				// without any expiration note.
				UamsOperationException uoe = 
					new UamsOperationException(1600022,
							                   new String[] { session + "", resource.getName() }, ue); 
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_ENCRYPTION_SERVICE, uoe);
				throw uoe;
			}
		}
    }
}
