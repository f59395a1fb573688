/*
 * JAAS login module that accepts a subject already holding a valid UAMS ticket as a principal
 * name. initialize takes the ticket helper from the options map under the key the provider module
 * writes. login scans the subject's principals for the first name the helper accepts, and commit
 * succeeds only if login stored one. It adds no principals, and its abort and logout change
 * nothing. The password module in this package extends it and reuses login and the ticket field.
 */
package mellano.uamsimpl.server.ejb.wl7.providers.authentication;

import mellano.uams.UamsException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.security.Principal;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class UamsTicketLoginModuleImpl implements LoginModule{

	protected UamsTicketHelper ticket_helper = null;
	protected Subject subject = null;
	protected String ticket = null;
        protected Object m_secret = null;
	
	public UamsTicketLoginModuleImpl() {
            super();
	}
	
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
            this.subject = subject;
            ticket_helper = (UamsTicketHelper)options.get("ticket.helper");
	}
	
	/**
	 * Returns false when no principal name is a valid ticket, so this module does not make the
	 * login succeed; the first valid name wins and later principals are not checked. A missing
	 * helper is logged and thrown as LoginException.
	 */
	public boolean login()throws LoginException{
            if (ticket_helper==null){
                LoginException le = new LoginException("UAMS ticket helper is null"); 
                DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_CONNECTIVITY, le);
                throw le;
            }
            Iterator iter = subject.getPrincipals().iterator();
            while(iter.hasNext()){
                try {
                    Principal pr = (Principal)iter.next();
                    String t = pr.getName();
                    if (ticket_helper.isValid(m_secret, t)){
                    	ticket = t;
                        return true;
                    }
                } 
                catch(UamsException e){
                    throw new Error(e.getMessage(), e);
                }
            }
            return false;
	}
	
	/**
	 * The ticket found by login stays in the subject as it was; nothing is added here.
	 */
	public boolean commit()throws LoginException{
            if (ticket==null) return false;
            return true;
	}
	
	public boolean abort()throws LoginException{
            return true;
	}
	
	public boolean logout()throws LoginException{
            return true;
	}
}
