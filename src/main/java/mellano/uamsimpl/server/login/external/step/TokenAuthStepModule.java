package mellano.uamsimpl.server.login.external.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.cred.external.UamsTokenCredential;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.external.callback.SecurityCallbackManagementService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.login.external.WrapperRejectReason;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.login.SecurityLoginContext;

import java.util.Hashtable;
import java.util.Map;

/**
 * Login step that accepts only a token credential, checks it against the single configured master
 * callback, and on success passes the token on through the shared state.
 */
public class TokenAuthStepModule extends AbstractStepModule {

	public static final String PN_MULTI_BACKEND_MANAGER = "multi.backend.manager";
	
	public static final String PN_MASTER_NAME = "master.name";
	
	protected SecurityCallbackHandler m_master = null;
	
	protected SecurityCallbackManagementService m_multiBackendManager = null;
	
	/**
	 * Both properties are required. The manager must be resolved first because the master handler
	 * is looked up by name inside it. Any missing property or failed lookup throws, so after a
	 * successful init both fields are non-null.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException{
		super.init(ctx, props);
		String tmp = props.getString(PN_MULTI_BACKEND_MANAGER,null);
		if (tmp == null) throw new UamsConfigurationException("Not configured: "+PN_MULTI_BACKEND_MANAGER);
		m_multiBackendManager = (SecurityCallbackManagementService)ctx.lookup(tmp);
		if (m_multiBackendManager == null) throw new UamsOperationException("Service "+tmp+" not found");
		tmp = props.getString(PN_MASTER_NAME,null);
		if (tmp == null) throw new UamsConfigurationException("Not configured: "+PN_MASTER_NAME);
		m_master = m_multiBackendManager.getHandler(tmp);
		if (m_master == null) throw new UamsOperationException("Callback not found: "+tmp);
	}
	
	/**
	 * Clears both references, so a login after terminate fails with a NullPointerException on
	 * m_master.
	 */
	public void terminate() throws UamsOperationException{
		m_multiBackendManager = null;
		m_master = null;
	}
	
	/**
	 * Returns the tracing subclass, so every login goes through the entry and exit trace wrapper.
	 */
	protected UamsService createService() throws UamsOperationException{
		return new TraceTokenAuthStepImpl();
	}
	
	public class TokenAuthStepImpl extends AbstractStep{
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data){
			//try cast the provided credential to UamsTokenCredential
			UamsCredential credential = data.getCredential();
			// A null credential also fails this instanceof test and gets the same error response.
			if(!(credential instanceof UamsTokenCredential)){
				//the credential is of different type, return an error response
				UamsOperationException oe = new UamsOperationException("UAMS Credential is not instance of UamsTokenCredential.");
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,oe);
				return new SPResponse(setStatus(ctx,3),oe);
			}
			//continue with the token validation
			String token = ((UamsTokenCredential) credential).getToken();	
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "Validating the input token.");
			
			// Null and empty tokens are both rejected before the callback is asked. The single
			// parameter names the missing field in the error.
			if(token == null || token.length() == 0){
				//the token is not provided, return an error response indicating this fact
				String [] params = new String []{"token"};
				UamsOperationException oe = new UamsOperationException(1700002,params);
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,oe);
				return new SPResponse(setStatus(ctx,3),oe);
			}
			boolean isValid = false;
			//try to validate the provided token against the master callback	
			try {
				// A callback exception becomes an error response with status 3. A plain false
				// answer is handled below as a reject with status 4 and a WrapperRejectReason.
				isValid = m_master.getCallback().isTokenValid(token);
			} catch (OperationException e) {
				//something went wrong with the validity check of the provided token, return an error
				//response explaining what has happened
				String [] params = new String []{m_master.getName(),"Token validation failed"};
				UamsOperationException oe = new UamsOperationException(1800005,params,e);
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,oe);
				return new SPResponse(setStatus(ctx,3),oe);		
			}
			// The reject message is only logged and carried in the SecurityLoginContext, not
			// raised as an exception.
			if(!isValid){
				//the token is not valid
				String errorMsg = "The token is not valid";
				DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,"Token login was rejected: "+errorMsg);
				SecurityLoginContext context = new SecurityLoginContext();
				context.setErrorMessage(errorMsg);
				return new SPResponse(setStatus(ctx,4),
						new WrapperRejectReason(context));
			}
			//put the token on the shared state so that the module as the next step will be able to get the token out
			//and use it
			Map tokens = new Hashtable();
			tokens.put(m_master.getName(),token);		
			getSharedState(ctx).put("native.tokens",tokens);	
			//mark the shared state so that we will notify that the current login is intended to be token based login
			getSharedState(ctx).put("master.name",m_master.getName());
			getSharedState(ctx).put("token.login",new Boolean(true));	
			
			// The success response passes ctx as it is, with no reason object. This method sets no
			// status on this path.
			return new SPResponse(ctx,null);
		}
	}
	
	/**
	 * Wraps login with entry and exit trace records.
	 */
	protected class TraceTokenAuthStepImpl extends TokenAuthStepImpl{
		protected TraceTokenAuthStepImpl(){
			super();
		}
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data){
			// The isLoggable check avoids building the Hashtables when tracing is off. Null ctx or
			// data is replaced by the string "null" because Hashtable rejects null values.
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("ctx",(ctx == null) ? "null" : ctx);
				params.put("data",(data == null) ? "null" : data);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method entry",params);
			}
			UamsLoginSPResponse returnObject = super.login(ctx, data);
			if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE)) {	
				Hashtable params = new Hashtable();
				params.put("returnObject",(returnObject == null) ? "null" : returnObject);
				DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE,"method exit",params);
			}
			return returnObject;
		}
		
	}

}
