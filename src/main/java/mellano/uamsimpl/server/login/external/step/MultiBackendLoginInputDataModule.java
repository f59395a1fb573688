/*
 * Runs a login step that copies the request's login input into a fresh table and sets it on the
 * user's session under "AccumulatedLoginData". init resolves the session control service by its
 * configured name. login reads the session by ticket and returns the context unchanged on success
 * or when there is no input.
 */
package mellano.uamsimpl.server.login.external.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * This module stores the received login input data in the session as
 * accumulated login data.
 */
public class MultiBackendLoginInputDataModule extends  AbstractStepModule {
	

    public static final String PN_SESSCTRL_SERVICE = "session.ctrl.service";
    
    
    /**
     * Resolved in init; login depends on it being set.
     */
    protected UamsSessionCtrlService m_sessionService = null;


	public MultiBackendLoginInputDataModule() {}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		
		String tmp = props.getString(PN_SESSCTRL_SERVICE, null);
		if (tmp == null)
			throw new UamsConfigurationException("Not configured: " + PN_SESSCTRL_SERVICE);
		m_sessionService = (UamsSessionCtrlService) ctx.lookup(tmp);
		if (m_sessionService == null)
			throw new UamsOperationException("Service " + tmp + " not found");
	}
	
	
	protected UamsService createService() throws UamsOperationException {
		return new LoginInputDataStepImpl();
	}
	
	public class LoginInputDataStepImpl extends AbstractStepModule.AbstractStep {
		
		public LoginInputDataStepImpl() { super(); }
		
		public UamsLoginSPResponse login (StepLoginContext ctx, UamsLoginInputData data) {
			// With no input data the step passes the context on unchanged and never touches the
			// session.
			Hashtable indata = data.getIndata();
			if (indata == null)
				return new SPResponse(ctx, null);
			
			String ticket = ctx.getTicket();
			
			try {
				// The session is read with a null secret, keyed only by the ticket.
				UamsSession session = m_sessionService.getSession(null, ticket);
				Hashtable loginData = new Hashtable();
				// Copies each entry into a new table, so later changes to the input do not reach
				// the session's copy; every key is expected to be a String.
				for (Iterator keysIt = indata.keySet().iterator(); keysIt.hasNext(); ) {
					String key = (String) keysIt.next();
					loginData.put(key, indata.get(key));
				}
				session.setProperty("AccumulatedLoginData", loginData);
			}
			catch (UamsException e) {
				 String[] params = {"Login failure"};
				 UamsOperationException oe = new UamsOperationException (100002, params, e);

				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, oe);
				return new SPResponse(setStatus(ctx, 3), oe);
			}
			
			return new SPResponse(ctx, null);
		}
		
	}



}
