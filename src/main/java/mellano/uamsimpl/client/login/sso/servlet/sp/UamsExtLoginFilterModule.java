/*
 * Extends the login filter module with a step that refreshes session details for every request
 * that passes authentication. init first looks up the refresh service named in configuration and
 * only then runs the parent's init. The filter sets the response headers, passes login-complete
 * and form image requests straight through and sends URLs containing Logout to logout. Any other
 * request must hold a valid ticket or complete a login with status 1. Only then does the refresh
 * service run and the chain continue.
 */
package mellano.uamsimpl.client.login.sso.servlet.sp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UamsExtLoginFilterModule extends UamsLoginFilterModule {
	
	protected RefreshSessionDetailsService refreshService = null;
	
    protected static final String PN_REFRESH_SERVICE = "refresh.sso.session.service";

	@Override
	protected UamsService createService() {
		return new UamsExtLoginFilter();
	}

	/**
	 * The refresh service is looked up before super.init, so a missing or unknown service aborts
	 * initialisation before the parent module configures anything.
	 */
	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
			throws UamsOperationException {
		
        String serviceName = props.getString(PN_REFRESH_SERVICE, null);
        if(serviceName == null){
            throw new UamsConfigurationException("not configured: " + PN_REFRESH_SERVICE);
        }

        refreshService = (RefreshSessionDetailsService)ctx.lookup(serviceName);
        if(refreshService == null){
            throw new UamsOperationException("failed to lookup service: " + serviceName);
        }
        
		super.init(ctx, props);
	}
	

	protected class UamsExtLoginFilter extends UamsLoginFilter {

		protected UamsExtLoginFilter(){
			super();
		}
		
		public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
				throws IOException, ServletException {
			// Content type, cache control and the SAMEORIGIN frame option come from inherited
			// settings and are applied to every response, even ones passed straight through.
			Logger logger = Logger.getLogger("uams.forms");
			String target = ((HttpServletRequest)servletRequest).getRequestURL().toString();
			logger.log(Level.FINEST, "Target : " + target);
			servletResponse.setContentType(contentType);
			((HttpServletResponse)servletResponse).setHeader("Cache-Control", cacheControl);
			
			if (setClickJacking){
				((HttpServletResponse)servletResponse).addHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
			}
			
			//not a login complete servlet
			if ((target.indexOf(loginCompleteservlet) == -1) && (target.indexOf("form_images") == -1)){
				
				// The match is a substring of the request URL, which excludes the query string.
				// Logout writes or redirects the response itself, so the chain is not continued.
				if (target.indexOf("Logout") != -1){
					loginService.logout(servletRequest, servletResponse, "");
					return;
				}
				
				//not in the login page; validate the session
				boolean isValidTicket = false;
				try {
					// A validation error is only logged; isValidTicket stays false, so a login is
					// attempted.
					isValidTicket = loginService.isValidTicket(servletRequest, servletResponse);
				} catch (UamsOperationException e){
					String msg = UamsException.getNestedMessage("failed to validate the session", e);
					DebugLog.log("N/A", this, "doFilter", msg);
				}
				
				logger.log(Level.FINEST, "Is ticketValid : " + isValidTicket);
				
				if (!isValidTicket){
					// session is invalid; perform login
					logger.log(Level.FINEST, "Logging in");
					UamsLoginContext uamsLoginContext = loginService.login(servletRequest, servletResponse);
					logger.log(Level.FINEST, "Logging Status:" + (uamsLoginContext == null ? null : uamsLoginContext.getStatus()));
					// A rejected login has already written its message or redirect, so the filter
					// simply returns; only status 1 lets the request continue.
					if (uamsLoginContext == null || uamsLoginContext.getStatus()!=1){
						return;
					}
				}
				
				// Runs both for tickets that were already valid and for fresh logins, so the
				// ticket attribute is filled before downstream servlets see the request.
				refreshService.refreshSessionDetails(servletRequest, servletResponse);

				filterChain.doFilter(servletRequest, servletResponse);
			} else {
				filterChain.doFilter(servletRequest, servletResponse);
			}
		}
	}


}
