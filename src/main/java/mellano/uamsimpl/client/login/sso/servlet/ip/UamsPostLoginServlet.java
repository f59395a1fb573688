package mellano.uamsimpl.client.login.sso.servlet.ip;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.login.UamsLoginInputData;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStep;
import mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStepResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * IP implementation of UAMS post login servlet.
 */
public final class UamsPostLoginServlet extends UamsLoginServlet {
	
	//------------------------- implemenation of Servlet interface ---------------------------
	
	public void service(ServletRequest servletRequest, ServletResponse servletResponse)
			throws ServletException, IOException {

		// set char-set to UTF-8 to allow localized user inputs (included in the login request)
		servletRequest.setCharacterEncoding("UTF-8");

		// getSession() creates a session if none exists.
		HttpSession session = ((HttpServletRequest) servletRequest).getSession();
		
		UamsLoginStep uamsAuthnStep = null;
	
		// A failure here stores the exception in the session and sends the user to the error page.
		try {
			// instantiate the authentication step for current context
			uamsAuthnStep = this.initAuthnStep(servletRequest, servletResponse);
		}
		catch (UamsOperationException e) {
		
			DebugLog.log("N/A", this, "service", UamsException.getNestedMessage(e));

			session.setAttribute(UamsServletUtil.EXCEPTION, e);
			
			UamsServletUtil.debugUrl(1, UamsServletUtil.getErrorPage());

    		((HttpServletResponse) servletResponse).sendRedirect(UamsServletUtil.getErrorPage());
    	
			return;
		}
		
		DebugLog.log("N/A", this, "service", "treating post of authnentication step: " + 
				uamsAuthnStep.getClass().getName());
		
		UamsLoginStepResponse authnStepResponse = null;
		
		// SKIP_FORM is removed in finally, so both success and error paths clear it.
		try {
			// perform the post method of current step
			authnStepResponse = uamsAuthnStep.doPost(servletRequest, servletResponse);
		}
		catch (UamsOperationException e) {
			
			String msg = UamsException.getNestedMessage("error thrown from " + 
					uamsAuthnStep.getClass().getName() + ".doPost()", e);
		
			DebugLog.log("N/A", this, "service", msg);
		
			((HttpServletRequest) servletRequest).getSession().setAttribute(UamsServletUtil.EXCEPTION, e);
				
			UamsServletUtil.debugUrl(1, UamsServletUtil.getErrorPage());
	    	
    		((HttpServletResponse) servletResponse).sendRedirect(UamsServletUtil.getErrorPage());
	    	
    		return;
		}
		finally {
			// remove the attribute so that next time a fresh form is generated
			session.removeAttribute(UamsServletUtil.SKIP_FORM);
		}
		
		// A step's error message goes back to the same step's form through the pre-login servlet,
		// which shows a request message; no login is run with the input in the session.
		if (authnStepResponse.getErrorMessage() != null) {
			servletRequest.setAttribute(UamsServletUtil.ERROR_MESSAGE, authnStepResponse.getErrorMessage());
			String preLogin = UamsServletUtil.getPreLoginServlet();
			servletRequest.getRequestDispatcher(preLogin.substring(preLogin.lastIndexOf("/"))).forward(servletRequest, servletResponse);
			return;
		}
		
		// Every other post returns to the authentication servlet, which runs the login.
		String jspUrl = UamsServletUtil.getAuthnServlet();
		
		UamsLoginInputData loginInputData = authnStepResponse.getLoginInputData(); 
		
		// A null result leaves any earlier LOGIN_INPUT_DATA in the session unchanged.
		if (loginInputData != null) { 
			
			session.removeAttribute(UamsServletUtil.LOGIN_INPUT_DATA);
			
			// NOTE: login input data is a transient data (provided by POST step implementation) 
			// and is therefore stored in the session rather than the login context.
			session.setAttribute(UamsServletUtil.LOGIN_INPUT_DATA, loginInputData); 
		}
				
		DebugLog.log("N/A", this, "service", "Redirecting back to AithnServlet " + jspUrl);

		((HttpServletResponse) servletResponse).sendRedirect(jspUrl);
	}
}
