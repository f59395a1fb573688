/*
 * Authenticates a login whose credential is a SpnegoCredential. init resolves the configured
 * object factory and the user type id once. Each login decodes the credential's password field as
 * a negotiate token, accepts only token type 1, extracts the user name using the access point
 * host, and builds a user object through the factory. It then puts the user and the name into the
 * login context's shared state. Every failure returns a response with step status 3 and an
 * operation exception, while success sets status 1.
 */
package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.SpnegoCredential;
import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uamsimpl.server.login.step.spnego.token.NegotiateToken;
import mellano.uamsimpl.server.login.step.spnego.token.SPNEGONegotiateToken;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Authenticate SPNEGO token.
 * 
 * login() method gets the SPNEGO token from LoginInputData, rejects any
 * other token type and returns name of authenticated user
 */
public class SpnegoAuthStepModule extends AbstractStepModule {
	/**
	 * Config key naming the object factory service; init throws UamsConfigurationException when
	 * the key is absent or when the named service cannot be looked up.
	 */
	public static final String PN_OBJECT_FACTORY = "object.factory"; // mandatory
	
	/**
	 * Factory type id for UamsUser, resolved once in init and passed to each newObject call in
	 * login.
	 */
	protected int userType;
	/**
	 * Passed as the first argument of factory.newObject when the user object is built.
	 */
	protected Object m_secret;
	protected UamsObjectFactory factory = null;
	
	/** module initialization. */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		
		/* get object factory */
		String tmp = props.getString(PN_OBJECT_FACTORY,null);
		if (tmp == null)
			throw new UamsConfigurationException("Object factory is not configured: "+PN_OBJECT_FACTORY);
		factory = (UamsObjectFactory)ctx.lookup(tmp);
		if (factory == null)
			throw new UamsConfigurationException("Object factory was not found: "+tmp);
		
		try {
			// getTypeId throws the checked UamsException, which is rewrapped as
			// UamsOperationException with the nested message so that init keeps its declared
			// exception type.
			userType = factory.getTypeId(UamsUser.class.getName());
		} catch (UamsException e) {
			throw new UamsOperationException(UamsException.getNestedMessage(e));
		}	
	}
	
	public void terminate() throws UamsOperationException {
		super.terminate();
		factory = null;
	}
	
	protected UamsService createService() {
		return new SpnegoAuthStep();	
	}

	protected class SpnegoAuthStep extends AbstractStep {
		protected SpnegoAuthStep() {
			super();
		}
		
		
		/** perform step action.
		 *
		 * @param ctx login context.
		 * @param data login input data.
		 * @return tag
		 */
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
				// Stages run in order: credential check, token decode and type check, name
				// extraction, user creation, shared state update; each stage returns early with
				// status 3 on failure.
				UamsUser         user           = null;
				UamsCredential   uamsCredential = null;
				String           name           = "";
				String 			 spnegoCred   	= null;
				
		        //credintial is Spnego credential and then get the name of that user
				spnegoCred = "";			
				uamsCredential = data.getCredential();
				
				if (uamsCredential instanceof SpnegoCredential) {
					// The SpnegoCredential carries the encoded token in its password field, which
					// is handed unchanged to NegotiateToken.getInstance.
					spnegoCred = ((SpnegoCredential)uamsCredential).getPassword();
					
					try {
						// Extract the token.  
						NegotiateToken token = NegotiateToken.getInstance(spnegoCred);
						// A null token skips the type check; the cast then yields null and
						// getUsername throws, which the catch below turns into a status 3
						// response.
						if (token != null) {
							// only SPNEGO tokens (type 1) are supported
							if (token.getTokenType() != 1)
							{
								
								// Make sure the authentication type is supported
								DebugLog.log(name, this, "login", "FAILED : Token is not supported: " + token.getTokenTypeName() + 
																". Please check your browser or DC account configuration");

								return new SPResponse(setStatus(ctx, 3), new UamsOperationException(
										"Could not perform login to Windows Domain Controller. Token is not supported: " + 
										 token.getTokenTypeName()));
							}

							DebugLog.log(name, this, "login", "Found SPNEGO token in Negotiate header.");
						}
						
						//get the name of that user
						// Cast the token to SPNEGO
						SPNEGONegotiateToken spnegoToken = (SPNEGONegotiateToken)token;

						// The access point host is what getUsername receives as its client
						// principal name argument.
						String clientPrincipalName = data.getAccessPointHost();
						name = spnegoToken.getUsername(clientPrincipalName);				
						DebugLog.log(name, this, "login", "Token is authenticated, user name is: " + name);						
					}		
					catch (Exception e)
					{
						// Catches any exception from decoding, the cast or name extraction, so a
						// token of another class also ends up here.
						DebugLog.log(name, this, "login", "FAILED : Authentication process has failed. " + e.getMessage());
						return new SPResponse(setStatus(ctx, 3), new UamsOperationException("Authentication process has faile. "
								+ e.getMessage()));
					}
					
					try {
						// The user object is built by the factory from the extracted name; it is
						// not read from a repository.
						user = (UamsUser)factory.newObject(m_secret,name,userType);
					} catch (UamsException e) {
						DebugLog.log(name, this, "login", "Failed to create UAMS user object : " + e.getMessage());
						return new SPResponse(setStatus(ctx, 3),new UamsOperationException("Failed to create UAMS user object : " + e.getMessage()));
					}
					
					// update shared state
					getSharedState(ctx).put("login.user",user);
					getSharedState(ctx).put("login.username",name);
					
					// Status 1 is set on the context before the success response, which carries
					// the context and no exception.
					setStatus(ctx, 1);
					DebugLog.log(name, this, "login", "COMPLETE: " + name);
					return new SPResponse(ctx, null);
				}		
				
				//credintial is not Spnego credential
				DebugLog.log(name, this, "login", "FAILED : UAMS Credential is not instance of UamsPasswordCredential");	
				// Also reached for a null credential, since instanceof is false for null.
				return new SPResponse(setStatus(ctx, 3), new UamsOperationException(
								"UAMS Credential is not instance of UamsPasswordCredential."));		
		}		
	}
}
