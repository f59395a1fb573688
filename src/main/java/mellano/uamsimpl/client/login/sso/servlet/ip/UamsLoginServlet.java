package mellano.uamsimpl.client.login.sso.servlet.ip;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStep;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Abstract base class for IP implementations of UamsLoginServlets
 */
public abstract class UamsLoginServlet implements Servlet {

	//---------- instance (non-static) fields ----------
	
	/** Servlet configuration. */
    protected ServletConfig servletConfig = null;
    
    /** Array of full class names of configured login steps. */
    protected String[] loginSteps = null;

	//-------------------- implementation of Servlet interface --------------------
	
    public void init(ServletConfig servletConfig)
    		throws ServletException {
    	
    	this.servletConfig = servletConfig; 
    	
    	// get the array of configured login steps
    	loginSteps = UamsServletUtil.getLoginSteps();
    }

	public ServletConfig getServletConfig() {
		
		return this.servletConfig;
	}

	public String getServletInfo() {
		
		return this.getClass().getName();
	}

	public void destroy() {
    	
    	this.servletConfig = null;
    	this.loginSteps = null;
	}

	//-------------------- helper methods ---------------

	/**
	 * Returns an instance of the login step implementation class used by the servlet in current context.
	 * The step is looked up by the index stored in the session.
	 * @param servletRequest pointer to the <code>ServletRequest</code> object passed in the <code>service</code> method
	 * @param servletResponse pointer to the <code>ServletResponse</code> object passed in the <code>service</code> method
	 * @return instance of a class used as login step in current context
	 */
	protected UamsLoginStep initAuthnStep(ServletRequest servletRequest, ServletResponse servletResponse)
			throws UamsOperationException {

		// retrieve the authentication step (index) from the session
		String authnStep = (String) ((HttpServletRequest) servletRequest).getSession()
				.getAttribute(UamsServletUtil.AUTHN_STEP);

		// parse the string indicator into an int
		int authnStepInd;
		UamsLoginStep uamsAuthnStep;

		try {
			// A null attribute also throws NumberFormatException here.
			authnStepInd = Integer.parseInt(authnStep);
			uamsAuthnStep = null;
		}
		catch (NumberFormatException e) {

			// Null is passed as the text "null" in the message arguments.
			String step = (authnStep == null) ? "null" : authnStep;

            UamsOperationException uoe = new UamsOperationException(100030, new String[]{step}, e);

            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);

			throw uoe;
		}

		// A new step instance is created on every request; a negative or too-large index throws
		// ArrayIndexOutOfBoundsException.
		try {
			// create an authentication step instance
			uamsAuthnStep = ((UamsLoginStep) Class.forName(this.loginSteps[authnStepInd]).newInstance());
		}
		catch (Exception e) {

			String msg;

			// For a bad index the message cannot name a class, so it reports the index instead.
			if (e instanceof ArrayIndexOutOfBoundsException)
				msg = UamsException.getNestedMessage("out of bounds indicator for login step array: " + authnStepInd, e);
			else
				msg = UamsException.getNestedMessage("failed to instantiate authnentication step implementation class: " +
						this.loginSteps[authnStepInd], e);

			DebugLog.log("N/A", this, "initAuthnStep", msg);

			throw new UamsOperationException(msg);
		}

		return uamsAuthnStep;
	}
}
