/*
 * Extends the direct login service so that a login also stores an application id in the returned
 * ticket. init runs the parent setup and then looks up the ticket attribute helper named in the
 * configuration. ExtTicketDirectLogin calls the parent login first. When the status is 1 and
 * indata holds "appId", it writes that value into the ticket through the helper and returns a
 * context that carries the ticket the helper returned. If the helper fails, the login result
 * becomes a failure context.
 */
package mellano.uamsx.acm.client.login.direct;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.client.login.direct.DirectLoginServiceModule;
import mellano.uamsimpl.shared.login.DirectLoginContext;
import mellano.uamsimpl.shared.login.ExtTicketDirectLoginContext;
import mellano.uamsimpl.shared.login.LoginContext;
import mellano.uamsimpl.shared.ticket.UamsTicketAttributeImpl;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

public class ExtTicketDirectLoginModule  extends DirectLoginServiceModule{
	
	public static final String PN_TICKET_ATTR_HELPER = "ticket.attr.helper";	
	protected UamsTicketAttrHelper helper = null;
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
		String name =  props.getString(PN_TICKET_ATTR_HELPER, null);
		if (name==null) 
			throw new UamsConfigurationException("Service " + PN_TICKET_ATTR_HELPER + " was not configured.");
		
		// The looked-up module must implement UamsTicketAttrHelper, or this cast throws
		// ClassCastException.
		this.helper = (UamsTicketAttrHelper) ctx.lookup(name);
		if (helper==null) {
			throw new UamsConfigurationException("Service " + name + " was not faound.");	
		}
	}
	
	@Override
	protected UamsService createService() {
		return new ExtTicketDirectLogin();
	}
	
	public void terminate() throws UamsOperationException {
		super.terminate();
		this.helper = null;		
	}
	
	protected class ExtTicketDirectLogin extends DirectLoginServiceModule.MyLoginService {

		/*
		 * After a successful login, stores the "appId" value from indata as a ticket attribute.
		 */
		public UamsDirectLoginContext login(	UamsLoginContext ctx,String name, 
												UamsCredential cred,	String target, 
												long req_flags,			String clientHost, 
												String accessHost, 		Hashtable indata) {
			// The parent performs the actual login; this method only adds to its result.
			UamsDirectLoginContext response = super.login(ctx, name, cred, target, req_flags,
					 clientHost, accessHost, indata);
			// Any status other than 1 is returned untouched, and the helper is never called.
			if (response.getStatus()!=1) {
				return response;
			}
			
			// A single attribute named "appId" is built; it is the only attribute this login sets.
			UamsTicketAttribute[] setAttr = new UamsTicketAttribute[1];
			setAttr[0] = new UamsTicketAttributeImpl("appId");
			// A null indata is treated as holding no "appId". A non-String value under "appId" makes
			// a successful login end in an exception here.
			String val = indata == null ? null : (String) indata.get("appId");
			if (val==null) {
				return response;
			}
			// A UamsIllegalArgumentException from add is ignored, and the helper call below still
			// runs.
			try {
				setAttr[0].add(val);
			} catch (UamsIllegalArgumentException e) {}
			String ticket = null;
			try {
				// The login's own ticket is passed as both of the first two arguments, and null as
				// the last. The ticket returned here replaces the original ticket in the result.
				ticket = helper.setAttributes(response.getTicket(), response.getTicket(), setAttr, null);
			} catch (UamsException e) {
				System.out.println("Failed to set ticket attributes ; " + e.getMessage());
				DebugLog.log("NA", e);
				// A helper error is written to standard output and the debug log. It then turns
				// the whole login into a FAILURE_CTX context that carries the error message.
				return new DirectLoginContext(LoginContext.FAILURE_CTX, e.getMessage());
			}
			// Keeps the parent's response but attaches the ticket returned by the helper.
			return new ExtTicketDirectLoginContext(response, ticket);
		}
	}
}
