package mellano.uamsx.acm.client.login.sso.servlet.sp;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.client.login.sso.servlet.sp.RefreshSessionDetailsService;
import mellano.uamsimpl.client.login.sso.servlet.sp.UamsLoginFilterModule;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.property.UamsSystemPropertiesReaderUtil;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Login filter module that wraps applications for single sign on. <p>
 * The filter validates the login ticket, performs the login through uams when needed,
 * refreshes the session details using the service configured in
 * <code>refresh.sso.session.service</code> and then passes the request on to the secured application
 * with the login ticket available as a request attribute.
 */
public class AcmLoginFilterModule extends UamsLoginFilterModule
{	
	/**
	 * ticket attribute name
	 */
	protected String ATT_TICKET = null;
	
	/**
	 * refresh security service
	 */
	protected RefreshSessionDetailsService refreshService = null;
	
	/**
	 * property name of the refresh session details service
	 */
	protected static final String PN_REFRESH_SERVICE = "refresh.sso.session.service";
	
	/**
	 * HTTP session attribute of a login that continues
	 */
	protected static final String ATT_LOGIN_CTX = "acm.login.ctx";
	

	protected UamsService createService()
	{
		return new AcmLoginFilter();
	}
	
	/**
	 * initializer
	 */
	public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props ) throws UamsOperationException
	{
		String serviceName = props.getString( PN_REFRESH_SERVICE, null);
			
		if( serviceName==null )
		{
			throw new UamsConfigurationException( "not configured: "+PN_REFRESH_SERVICE );
		}
		
		this.refreshService = (RefreshSessionDetailsService) ctx.lookup( serviceName );
		
		super.init(ctx,props);
	}
	
	
	/**
	 * Internal filter that performs application wrapping
	 */
	protected class AcmLoginFilter extends UamsLoginFilter
	{		
		protected AcmLoginFilter()
		{
			super();
		}
		
		
		/**
		 * perform application wrapping for single sign on
		 */
		public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException
		{			
			boolean validPartnerSite = false;
			
			String auditTarget =((HttpServletRequest)request).getRequestURL().toString();

			//set the response headers before login
			response.setContentType(contentType);
			((HttpServletResponse)response).setHeader("Cache-Control",cacheControl);
						
			if(setClickJacking)
				((HttpServletResponse)response).addHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
   	
			if( auditTarget.indexOf(loginCompleteservlet)!=-1 || auditTarget.indexOf("form_images")!=-1 )
			{
				//login confirmation and form images pass through
				chain.doFilter(request,response);
				return;
			}

			if(auditTarget.indexOf("Logout")!=-1)
			{
				loginService.logout(request,response, "");
				
				//if login fails due to incorrect credentials and the user requests a new password
				//the new session is NULL
				if(request !=null)
				{
					 ((HttpServletRequest) request).getSession().removeAttribute( ATT_TICKET );
				}
	
				return;
			}

			try
			{
				validPartnerSite = loginService.isValidTicket( request, response );
			}
			catch (UamsOperationException e1)
			{
				String msg = UamsException.getNestedMessage( "failed to validate the session", e1 );
		     	DebugLog.log( "N/A", this, "doFilter", msg );
			}
				
			if( !validPartnerSite )
			{
				HttpSession session = ((HttpServletRequest) request).getSession();
				UamsLoginContext ctx = (UamsLoginContext) session.getAttribute( ATT_LOGIN_CTX );
				
				UamsLoginContext uamsLoginContext = ctx==null ? loginService.login( request, response ) : loginService.login( ctx, request, response );
				
				//a login that continues (the environment is to be chosen) is kept in the session and
				//resumed: the collector sends the user to its form, whose answer resumes it again
				if( uamsLoginContext!=null && uamsLoginContext.getStatus() == 2 )
				{
					session.setAttribute( ATT_LOGIN_CTX, uamsLoginContext );
					uamsLoginContext = loginService.login( uamsLoginContext, request, response );
				}
				
				if( response.isCommitted() )
				{
					return;
				}
				
				session.removeAttribute( ATT_LOGIN_CTX );
				
				//rejected (e.g. a wrong password): back to the login form with the reason
				if( uamsLoginContext!=null && uamsLoginContext.getStatus() == 4 )
				{
					Object reason = uamsLoginContext.getProfile()==null ? null : uamsLoginContext.getProfile().get( "RejectErrorMessage" );
					String appId = request.getParameter( "APP_ID" );
					((HttpServletResponse)response).sendRedirect( ((HttpServletRequest)request).getRequestURI()
						+ "?errorMessage=" + URLEncoder.encode( String.valueOf( reason ), "UTF-8" )
						+ ( appId==null ? "" : "&APP_ID=" + URLEncoder.encode( appId, "UTF-8" ) ) );
					return;
				}
				
				if( uamsLoginContext==null || uamsLoginContext.getStatus() != 1) 
				{
					return;
				}
			}				
			
			// Refresh security
			if ( refreshService!=null ) refreshService.refreshSessionDetails( request, response );

			//make the extracted login ticket value available to the application
			AcmLoginFilterModule.this.ATT_TICKET = UamsSystemPropertiesReaderUtil.getString( null, "login.complete.att.ticket", UamsServletUtil.TICKET );
			
			String extTicket = (String) ((HttpServletRequest) request).getSession().getAttribute( ATT_TICKET );
			
			if( AcmLoginFilterModule.this.ATT_TICKET!=null )	request.setAttribute( AcmLoginFilterModule.this.ATT_TICKET, extTicket );
			
			chain.doFilter(request,response);
		}
	}
}
