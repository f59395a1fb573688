/*
 * Wraps a configured direct login service and adds a shorter password-based login on top of it.
 * init looks up the delegate named in the configuration and stores the local host name, and it
 * fails if either step fails. The inner DirectLoginWrapper forwards every call to that delegate.
 * Its short login form supplies the stored host name as both client and access host. terminate
 * calls the parent terminate and then drops the delegate reference.
 */
package mellano.uamsx.acm.client.login.direct;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.direct.DirectLoginService;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.service.AbstractServiceModule;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.net.InetAddress;
import java.util.Hashtable;

public class DirectLoginWrapperModule  extends AbstractServiceModule {

	public static final String PN_DELEGATE_DIRECT_LOGIN = "delegate.direct.login";	
	
	protected DirectLoginService loginService = null;
	protected String	localHost = null;
	
	/**
	 * The parent init runs first. The delegate lookup then happens before the host name lookup, so
	 * a missing delegate is reported even if host resolution would also fail.
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		String name = props.getString(PN_DELEGATE_DIRECT_LOGIN, null);
		if (name==null) 
			throw new UamsConfigurationException("Service " + PN_DELEGATE_DIRECT_LOGIN + " was not configured.");
		
		loginService = (DirectLoginService) ctx.lookup(name);
		if (loginService==null) {
			throw new UamsConfigurationException("Service " + name + " was not faound.");
		}	
		try {
			// The host name is resolved once here and reused by every short-form login. A lookup
			// failure is logged and turns into a UamsOperationException.
			localHost = InetAddress.getLocalHost().getHostName();
		} catch (Exception ex) {
			String msg = UamsException.getNestedMessage("Failed to obtain host name: ", ex);
			DebugLog.log("NA", ex);
			throw new UamsOperationException(msg);
		}
	}
	
	public void terminate () throws  UamsOperationException{
		super.terminate();
		loginService = null;
	}
	
	@Override
	protected UamsService createService() {
		return new DirectLoginWrapper();
	}
	
	protected class DirectLoginWrapper implements DirectLoginServiceWraper {

		public UamsLoginContext login(String user, String password, String evironment, String applicationId) {
			// Entries are added only when non-null, because Hashtable.put throws
			// NullPointerException on a null value. For example, login("u","p",null,"app1") sends
			// only the entry "appId" -> "app1".
			Hashtable indata = new Hashtable(2);
			if (applicationId!=null) {
				indata.put("appId",applicationId);
			}
			if (evironment!=null) {
				indata.put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, evironment);
			}
			// Passes no prior context, no target and flags 0, and sends the password as a
			// UamsPasswordCredential.
			return loginService.login(null, user, new UamsPasswordCredential(password), null, 0L, localHost,localHost, indata);
		}
		
		public UamsDirectLoginContext login(UamsLoginContext ctx, String name, UamsCredential cred, String target, long req_flags, String clientHost, String accessHost, Hashtable indata) {
			return loginService.login(ctx, name, cred, target, req_flags,clientHost, accessHost, indata);
		}
		
		public boolean isValidTicket(String ticket) {
			return loginService.isValidTicket(ticket);
		}
		public boolean logout(String ticket) {
			return loginService.logout(ticket);
		}
	}
}
