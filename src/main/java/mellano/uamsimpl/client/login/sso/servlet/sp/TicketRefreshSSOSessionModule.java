/*
 * Makes sure the session and the request both carry the SSO ticket before a request reaches
 * application code. init only resolves the marker service; the refresh service is created when the
 * module is constructed and reads the marker at call time. The service looks for the ticket in the
 * session first, falls back to the marker and stores the result in the session, and then exposes
 * it as a request attribute.
 */
package mellano.uamsimpl.client.login.sso.servlet.sp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.servlet.UamsMarker;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.utils.property.UamsSystemPropertiesReaderUtil;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class TicketRefreshSSOSessionModule extends UamsAbstractModule {
	
	protected UamsService refreshService = createService();
	
	protected static final String PN_MARKER_SERVICE = "marker.service";
	
	protected UamsMarker marker = null;

	public UamsModuleDescriptor introduce() {
		return null;
	}

	/**
	 * A missing marker name or a failed lookup throws, leaving marker null.
	 */
	public void init(UamsModuleManagmentContext ctx,
			UamsConfigProperties props) throws UamsOperationException {
        String markerName = props.getString(PN_MARKER_SERVICE, null);
        if(markerName == null){
            throw new UamsConfigurationException("not configured: servlet.login.marker.service");
        }
        
        marker = (UamsMarker)ctx.lookup(markerName);
        if(marker == null){
            throw new UamsOperationException("Marker service not found: " + markerName);
        }
	}

	public void terminate() throws UamsOperationException {
	}

	public UamsService getService() {
		return refreshService;
	}
	
	protected UamsService createService(){
		return new TicketRefreshSSOSessionService();
	}
	
	protected class TicketRefreshSSOSessionService implements RefreshSessionDetailsService, UamsService{

		public TicketRefreshSSOSessionService(){
			
		}
		
		public UamsLoginContext refreshSessionDetails(
				ServletRequest servletRequest, ServletResponse servletResponse) {
			
        	// The attribute name is read from the same system property key
        	// UamsLoginCompleteServlet uses, so both agree on where the ticket is kept.
        	String attTicket = UamsSystemPropertiesReaderUtil.getString(null, UamsLoginCompleteServlet.PN_ATT_TICKET, UamsServletUtil.TICKET);
        	
            String ticket = (String)((HttpServletRequest)servletRequest).getSession().getAttribute(attTicket);        
            
            // A null or empty session value is refreshed from the marker. Whatever the marker
            // returns, null included, is written back to the session.
            if (ticket==null || ticket.length()==0){
                ticket = marker.getTicket(servletRequest); 
                ((HttpServletRequest)servletRequest).getSession().setAttribute(attTicket, ticket);
            }
            
            // Exposes the ticket on the request as well, for components further down the filter
            // chain.
            servletRequest.setAttribute(attTicket,ticket);


			// Always returns null; callers get no login context from a refresh.
			return null;
		}
		
	}

}
