/*
 * Provides a password credential service that checks argument lengths, turns plain password
 * strings into UamsPasswordCredential objects and hands every credential change to another
 * credential service looked up when the module starts. init reads the cred.service property,
 * resolves that name through the management context and only then builds the service, so
 * getService returns null until init has completed and again after terminate. The inner service
 * reads credService from the enclosing module, so its change methods depend on init having
 * succeeded. Each service method runs its length checks first, then (for changes) the active
 * check, and only then calls the delegate.
 */
package mellano.uamsimpl.server.cred.pwd;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsCredentialService;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.FieldLengthValidator;

/**
 * <p>
 * The Password Credential Service Module provides a password credential service
 * that validates the given strings, creates password credentials and delegates
 * credential changes to the configured credential service.
 *  
 */
public class UamsPwdCredentialServiceModule extends UamsAbstractModule
{
	/**
	 * Property whose value names the delegate credential service to look up in the management
	 * context.
	 */
	public static final String PN_CRED_SERVICE               = "cred.service";
	
	protected UamsService service = null;

	/**
	 * Delegate that receives every credential change; set by init and cleared by terminate.
	 */
	protected UamsCredentialService credService = null;


	public UamsModuleDescriptor introduce()
	{
		return null;
	}
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
	throws UamsOperationException
	{
		// A missing property, or a name the context cannot resolve, fails init with a
		// configuration exception and leaves service unset.
		String temp = props.getString(PN_CRED_SERVICE, null); 
		if (temp == null)
			throw new UamsConfigurationException("Credential service " + PN_CRED_SERVICE + " not configured.");
		
		credService = (UamsCredentialService)ctx.lookup(temp);
		if (credService == null)
			throw new UamsConfigurationException("Credential service " + temp + " was not found.");
			
		// Built last, so the service is only published once its delegate is in place.
		service = createService();
	}
	
	public void terminate() throws UamsOperationException
	{
		service = null;
		credService = null;
	}
	
	public UamsService getService()
	{
		return service;
	}
	
	/**
	 * Creates the specific service object for this module.
	 * 
	 * @return UamsService the service object.
	 */
	protected UamsService createService()
	{
		return new PwdCredentialService();
	}

	/**
	 * <p>
	 * Password credential service implementation. The service is responsible for changing passwords 
	 * through the configured credential service.
	 * <br/>
	 */
	protected class PwdCredentialService implements UamsPasswordCredentialService
	{
		/**
		 * Any of the three strings, or a String session, that checkStrMaxLen flags as too long is
		 * rejected before the active check, so oversized input gets a verification error even when
		 * the module is inactive. Both passwords then go through createPasswordCredential, which
		 * repeats the length check and rejects null or blank values; for example an old password
		 * of three spaces fails with "Empty password" before the delegate is called.
		 */
		public void changePassword(Object session, String userid, 
				         			         String oldPwd, String newPwd)
			throws UamsSecurityException, UamsNotFoundException,
			       UamsVerificationException, UamsOperationException
		{
	        if (FieldLengthValidator.checkStrMaxLen(userid))
	            throw new UamsVerificationException("User Id string is too long.");
	        if (FieldLengthValidator.checkStrMaxLen(oldPwd))
	            throw new UamsVerificationException("Old Password string is too long.");
	        if (FieldLengthValidator.checkStrMaxLen(newPwd))
	            throw new UamsVerificationException("New Password string is too long.");
	        if(session instanceof String){
	        	if (FieldLengthValidator.checkStrMaxLen((String)session))
	        		throw new UamsVerificationException("Session string is too long.");
	        }
			if (!isActive())
				throw new UamsNotActiveException();

			credService.changeCredentials(session, userid, 
					                      createPasswordCredential(session, oldPwd), 
					                      createPasswordCredential(session, newPwd) );
		}
		
		
		/**
		 * Same user id, session and active checks as changePassword, but the credentials reach the
		 * delegate as given, with no length or blank check on their contents.
		 */
		public void changeCredentials(Object session, String userid, 
				                      UamsCredential oldCred, UamsCredential newCred)
			throws UamsSecurityException, UamsNotFoundException,
			       UamsVerificationException, UamsOperationException
		{
	        if (FieldLengthValidator.checkStrMaxLen(userid))
	            throw new UamsVerificationException("User Id string is too long.");
	        if(session instanceof String){
	        	if (FieldLengthValidator.checkStrMaxLen((String)session))
	        		throw new UamsVerificationException("Session string is too long.");
	        }
			if (!isActive())
				throw new UamsNotActiveException();

			credService.changeCredentials(session, userid, oldCred, newCred);
		}

		
		public UamsCredential createPasswordCredential(Object session, String password)
			throws UamsSecurityException, UamsVerificationException, UamsOperationException
		{
	        if (FieldLengthValidator.checkStrMaxLen(password))
	            throw new UamsVerificationException("Password string is too long.");
	        if(session instanceof String){
	        	if (FieldLengthValidator.checkStrMaxLen((String)session))
	        		throw new UamsVerificationException("Session string is too long.");
	        }
			// trim makes a whitespace-only password count as empty, so " " is rejected just like
			// "".
			if ((password == null) || (password.trim().equals("")))
				throw new UamsVerificationException("Empty password");

			return new UamsPasswordCredential(password);
		}


		/**
		 * Same checks as the two-argument form; the expiration value is passed to the credential
		 * unchanged.
		 */
		public UamsCredential createPasswordCredential(Object session, String password, long expiration)
			throws UamsSecurityException, UamsVerificationException, UamsOperationException
		{
	        if (FieldLengthValidator.checkStrMaxLen(password))
	            throw new UamsVerificationException("Password string is too long.");
	        if(session instanceof String){
	        	if (FieldLengthValidator.checkStrMaxLen((String)session))
	        		throw new UamsVerificationException("Session string is too long.");
	        }
			if ((password == null) || (password.trim().equals("")))
				throw new UamsVerificationException("Empty password");

			return new UamsPasswordCredential(password, expiration);
		}

		
		public boolean validatePassword (Object session, String userid, String oldPwd, String newPwd)
			       throws UamsSecurityException, UamsNotFoundException, UamsOperationException
		{
			return false;
		}
	}
}
