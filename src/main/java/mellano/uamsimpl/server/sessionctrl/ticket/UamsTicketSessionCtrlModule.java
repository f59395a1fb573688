/*
 * Wraps another session control service and passes each call on to it. For the calls that address
 * one existing session, it first turns the caller's session ID into a ticket. init must run before
 * getService returns anything: it resolves the delegate service and a ticket attribute helper by
 * name from the module context, then creates the inner service, which reads both fields from the
 * module on each call. terminate clears all three fields.
 */
package mellano.uamsimpl.server.sessionctrl.ticket;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uams.ticket.UamsTicketAttrHelper;

public class UamsTicketSessionCtrlModule extends UamsAbstractModule {

    /**
     * Property keys whose values name the delegate service and the ticket attribute helper to look
     * up in the context.
     */
    public static final String PN_DELEGATE = "delegate.service",
    	                PN_TICKET_ATTR_HELPER = "ticket.attribute.helper";
    
    protected UamsSessionCtrlService service,/*this services srv*/
	    			 delegate;/*the delegated SessionCtrl*/
	    			
    protected UamsTicketAttrHelper helper;
    
    public UamsModuleDescriptor introduce() {
	return null;
    }
    
    public void init(UamsModuleManagmentContext ctx,UamsConfigProperties props) 
    				throws UamsOperationException {
	//delegated sessionctrl
	String name = props.getString(PN_DELEGATE,null);
	// A missing property is a configuration error, and a name the context cannot resolve is an
	// operation error. Either one stops init before the service is created.
	if(name == null) throw new UamsConfigurationException("not configured: "+
					PN_DELEGATE);
	delegate = (UamsSessionCtrlService) ctx.lookup(name);
	if(delegate == null) throw new UamsOperationException("not found: "+name);
	//attr helper
	name = props.getString(PN_TICKET_ATTR_HELPER,null);
	if(name == null) throw new UamsConfigurationException("not configured: "+
					PN_TICKET_ATTR_HELPER);
	helper = (UamsTicketAttrHelper) ctx.lookup(name);
	if(helper == null) throw new UamsOperationException("not found: "+name);
	//init self
	service = new UamsTicketSessionCtrlSrv();	
    }
    
    public void terminate() throws UamsOperationException {
	service = null;
	helper = null;
	delegate = null;
    }
    
    public UamsService getService(){
	return service;
    }
    
    /**
     * SessionCtrlService that adds ticket knowledge to the proxied session ctol service
     */
    class UamsTicketSessionCtrlSrv implements UamsSessionCtrlService {
	
	/**
	 * creates a new session via the delegated service.
	 * 
	 * @param reserved
	 * @param sessionID
	 * @param user
	 * @param connectorProps
	 * @return UamsSession
	 * @throws UamsException
	 */
	public UamsSession openSession(Object reserved, String sessionID,
		UamsUser user, UamsPropertiesReader connectorProps) 
			throws UamsException {
	    
	    // Opening passes sessionID through as given. Get, close and reset idle time translate it
	    // through the helper instead.
	    return delegate.openSession(reserved, sessionID, user, connectorProps);
	}//openSession

        public UamsSession getSession(Object reserved, String sessionID)
            throws UamsException {
            
	    // The delegate is asked for the session under the ticket that helper.getInitTicket derives
	    // from reserved and sessionID, not under sessionID itself.
	    return delegate.getSession(reserved, helper.getInitTicket(reserved, sessionID));
	}//getSession
            
        public void setSession(Object reserved, UamsSession session)
            throws UamsException {
        
	    delegate.setSession(reserved, session);
	}//setSession

        public void closeSession(Object reserved, String sessionID)
            throws UamsException {
            
	    delegate.closeSession(reserved,helper.getInitTicket(reserved, sessionID));
	}//closeSession

        public UamsEnumeration getSessions(Object reserved, String filter, int scope)
            throws UamsException {
            
	    // Filter-based calls pass the filter straight through, and no ticket translation applies
	    // to them.
	    return delegate.getSessions(reserved, filter, scope);
	}//getSessions

        public UamsEnumeration getNames(Object reserved, String filter, int scope)
            throws UamsException {
            
	    return delegate.getNames(reserved, filter, scope);
	}//getNames

        public void closeSessions(Object reserved, String filter)
            throws UamsException {
            
	    delegate.closeSessions(reserved, filter);
	}//closeSessions

        public void resetIdleTime(Object reserved, String sessionID)
            throws UamsException {
            
	    delegate.resetIdleTime(reserved, helper.getInitTicket(reserved, sessionID));
	}//resetIdleTime
    }//UamsTicketSessionCtrlSrv
}
