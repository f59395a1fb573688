package mellano.uamsimpl.shared.login.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;

/**
 * This class is a class used to support both Login using ClientTokenCredential and Login using other credentials.
 * Contrary to the regular methods a single Loginsp can be used for all loggings and the choice on which login 
 * method to call will be held inside the SP methods.
 * The delegate login SP is also used to delegate isValidTicket and logout.
 */
public class LoginSPDispatcherModule extends UamsAbstractModule {

	/**
	 * Both services are looked up by the names configured under the keys below, and both are
	 * required.
	 */
	UamsLoginSP delegateLoginSp = null;
	UamsLoginSP ctcLoginSP = null;

	static final String PN_DELEGATE_LOGINSP = "delegate.loginsp";
	static final String PN_CTC_LOGINSP = "ctc.loginsp";

	/**
	 * init.
	 * 
	 * @param ctx
	 *           UamsModuleManagmentContext
	 * @param props
	 *           UamsConfigProperties
	 * @throws UamsOperationException
	 *            a UamsOperationException
	 * @see mellano.uams.module.UamsAbstractModule#init(UamsModuleManagmentContext, UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {

		// Both lookups must succeed before super.init is called. A missing name or service fails
		// init with a configuration exception.
		String name = props.getString(PN_DELEGATE_LOGINSP, null);
		if (name == null) {
			throw new UamsConfigurationException("UamsService " + PN_DELEGATE_LOGINSP + " was not configured.");
		}

		delegateLoginSp = (UamsLoginSP) ctx.lookup(name);

		if (delegateLoginSp == null) {
			throw new UamsConfigurationException("UamsService with name " + name + " was not found");
		}
		
		name = props.getString(PN_CTC_LOGINSP, null);
		if (name == null) {
			throw new UamsConfigurationException("UamsService " + PN_CTC_LOGINSP + " was not configured.");
		}
		ctcLoginSP = (UamsLoginSP) ctx.lookup(name);
		if (ctcLoginSP == null) {
			throw new UamsConfigurationException("UamsService with name " + name + " was not found");
		}

		super.init(ctx, props);
	}

	/**
	 * terminate.
	 * 
	 * @throws UamsOperationException
	 *            a UamsOperationException
	 * @see mellano.uams.module.UamsAbstractModule#terminate()
	 */
	public void terminate() throws UamsOperationException {
		// The references are cleared before super.terminate runs.
		delegateLoginSp = null;
		ctcLoginSP = null;
		super.terminate();
	}

	/**
	 * createService.
	 * 
	 * @return UamsService
	 * @throws UamsOperationException
	 *            a UamsOperationException
	 * @see mellano.uams.module.UamsAbstractModule#createService()
	 */
	protected UamsService createService() throws UamsOperationException {
		return new LoginSPDelegator();
	}

	protected class LoginSPDelegator implements UamsLoginSP {

		/*
		 * (non-Javadoc)
		 * 
		 * @see mellano.uams.login.UamsLoginSP#isValidTicket(java.lang.String)
		 */
		public boolean isValidTicket(String ticket) {
			// Ticket checks always go to the delegate, even for logins that were routed to the
			// ClientTokenCredential service.
			return delegateLoginSp.isValidTicket(ticket);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see mellano.uams.login.UamsLoginSP#login(mellano.uams.login.UamsLoginContext,
		 * mellano.uams.login.UamsLoginInputData)
		 */
		public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data) {
			
			// Routing depends only on the credential type of each call. A null or any other
			// credential goes to the delegate, because instanceof is false for null.
			if(data.getCredential() instanceof ClientTokenCredential)
				return ctcLoginSP.login(ctx, data);
			else
				return delegateLoginSp.login(ctx, data);
		}

		/**
		 * Logout also always goes to the delegate, whichever service handled the login.
		 */
		public boolean logout(String ticket) {
				return delegateLoginSp.logout(ticket);
		}

	}
}
