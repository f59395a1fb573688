/*
 * JAAS login module that turns a user name and password into a UAMS ticket and places it in the
 * subject as a principal. login first tries its parent's ticket check and then asks the callback
 * handler for a name and a password. A name that is itself a ticket is validated directly; any
 * other name goes to the login service, and the ticket it returns is kept. commit wraps the ticket
 * in a WebLogic or UAMS principal depending on an option, abort undoes what this instance added,
 * and logout ends only sessions this instance opened.
 */
package mellano.uamsimpl.server.ejb.wl7.providers.authentication;

import mellano.uams.UamsException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginSP;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;

import weblogic.security.principal.WLSUserImpl;

public class UamsUserPwdLoginModuleImpl extends UamsTicketLoginModuleImpl {

	protected UamsLoginSP loginSP = null;
	protected CallbackHandler handler = null;
	protected String localHost;
	protected String accessHost;
	protected boolean loginPerformed = false;
	protected boolean toTrace = false;
	protected String le_default_environment = null;
	protected boolean useWLPrincipal = false;
	/**
	 * The principal that commit put into the subject, kept so that abort removes exactly that
	 * object.
	 */
	private Object addedPrincipal = null;
                
	
	public UamsUserPwdLoginModuleImpl() {
		super();
	}
	
	/**
	 * Reads the options written by the provider module's populateOptions using the same literal
	 * keys. A missing trace or principal flag means false, and a missing environment leaves the
	 * field null.
	 */
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options){
		super.initialize(subject, callbackHandler, sharedState, options);    	  	
		handler = callbackHandler;
		loginSP = (UamsLoginSP)options.get("loginsp.service");
		localHost = (String)options.get("local.host");
		accessHost = (String)options.get("access.host");
		Boolean tmpBool = (Boolean)options.get("trace");
		toTrace = (tmpBool!=null?tmpBool.booleanValue():false);
            
        le_default_environment = (String)options.get("default.le.environment");
        
        tmpBool = (Boolean)options.get("use.weblogic.principal");
        useWLPrincipal = (tmpBool!=null?tmpBool.booleanValue():false);
	}
	
	public boolean login()throws LoginException{
		// Clears state from any earlier attempt so that commit and abort act only on this one.
		loginPerformed = false;
		ticket = null;
		if (super.login()) return true;
		if (loginSP==null) {
			LoginException le = new LoginException("UAMS login service provider is null"); 
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, le);
			throw le;
		}

		Callback[] callbacks = new Callback[2];
		NameCallback nc = new NameCallback("Username: ");
		PasswordCallback pc = new PasswordCallback("Password: ", false);

		callbacks[0] = nc;
		callbacks[1] = pc;

		try {
			handler.handle(callbacks);
		}catch(Exception exce){
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, exce);
			throw new LoginException("Failed to collect login data: "+exce.getMessage());
		}
		
		String user = nc.getName();
		try {
			// A ticket typed as the user name skips the password check. It is accepted if valid;
			// otherwise login returns false without calling the login service. loginPerformed
			// stays false, so abort and logout will not log this ticket out.
			if (ticket_helper.isTicket(m_secret, user)){
				if (ticket_helper.isValid(m_secret, user)) ticket = user;
				return ticket != null;
			}
		}catch(UamsException ue){
			throw new LoginException(ue.getMessage());
		}
		// When a default environment is configured, it is sent as additional login data under the
		// selected-environment key.
		Hashtable inData = new Hashtable();
		if(le_default_environment != null)
            inData.put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, le_default_environment);
		LoginInputData data = new LoginInputData(nc.getName(), new UamsPasswordCredential(new String(pc.getPassword())), null, 0L, localHost, accessHost, inData);
		UamsLoginContext ctx = loginSP.login(null, data).getLoginCtx();
		if (!toTrace){}
		// This warning is written for every password login and comes before the status check, so
		// failed attempts are logged too.
		String msg = "Trying to JAAS login with user/password. Expecting ticket instead.";
		Hashtable params = new Hashtable(8); 
		params.put("UamsUsername", nc.getName());
		params.put("UamsClientHost", localHost);
		DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_CONNECTIVITY, msg,  params);
		// Only status 1 counts as success. A null context or any other status throws, with the
		// status in the message, for example "Login failed with status 3".
		if (ctx==null || ctx.getStatus() != 1){
		    throw new LoginException("Login failed with status "+(ctx==null?"null":String.valueOf(ctx.getStatus()))); 
		}
                // loginPerformed records that this module opened the session, which is what later
                // lets abort and logout close it.
                ticket = ctx.getTicket();
                loginPerformed = true;
                return true;
	}
	
	public boolean commit()throws LoginException{
		if (ticket==null) return false;
		Set princs = subject.getPrincipals();
		Object o;
		// The principal type follows the use.weblogic.principal option, the same flag the provider
		// module uses to pick its validator.
		if(useWLPrincipal) {
		    o = new WLSUserImpl(ticket);
		}
        else {
            o = new UamsPrincipalImpl(ticket);
		}
		// Only a principal this call actually added is remembered. If the subject already holds an
		// equal principal, such as a ticket it came in with, abort leaves it in place.
		if (!princs.contains(o)) {
                    princs.add(o);
                    addedPrincipal = o;
		}
		return true;
	}
	
	public boolean abort()throws LoginException{
		// No ticket was obtained, so there is nothing to undo.
		if (ticket==null) return true;
		// Logs out only a ticket this instance got from the login service. A ticket reused from
		// the subject or typed as the user name is left alone.
		if (loginPerformed) {
			loginSP.logout(ticket);
			loginPerformed = false;
		}
		Set princs = subject.getPrincipals();
		if (addedPrincipal != null) 
                    princs.remove(addedPrincipal);
		addedPrincipal = null;
		return true;
	}
    
	public boolean logout()throws LoginException{
		// Sessions this instance did not open are left running. The committed principal is not
		// removed from the subject here.
		if(!loginPerformed) return true;
		loginSP.logout(ticket);
		return true;
	}
}
