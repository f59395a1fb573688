/*
 * Runs the display half of a login step: it gets the current step from initAuthnStep, lets the
 * step prepare the session through doPre, then either redirects past the form or forwards to the
 * step's form page. A failure from either call is stored in the session under
 * UamsServletUtil.EXCEPTION and ends in a redirect to the error page. A step asks to be skipped by
 * setting SKIP_FORM to "true" in the session during doPre, so doPre must run before that attribute
 * is read. A pending error message is moved into a request attribute, URL-encoded, for the form to
 * show.
 */
package mellano.uamsimpl.client.login.sso.servlet.ip;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStep;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public final class UamsPreLoginServlet extends UamsLoginServlet {

    /**
     * The encoding is set before any parameter is read, so that form input such as user names and
     * passwords is decoded as UTF-8.
     */
    public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {

        //set UTF-8 character encoding
        request.setCharacterEncoding("UTF-8");

        UamsLoginStep authn_step = null;
        try {
            authn_step = initAuthnStep(request, response);
        } catch (UamsOperationException oe) {
            DebugLog.log("N/A", this, "service", UamsException.getNestedMessage(oe));
            ((HttpServletRequest) request).getSession().setAttribute(UamsServletUtil.EXCEPTION, oe);
            UamsServletUtil.debugUrl(1,UamsServletUtil.getErrorPage());
            ((HttpServletResponse) response).sendRedirect(UamsServletUtil.getErrorPage());
            return;
        }

        DebugLog.log("N/A", this, "service", "treating authnentication step: " + authn_step.getClass().getName());

        // perform pre-authentication actions (if such should be performed)
        try {
            authn_step.doPre(request, response);
        } catch (UamsOperationException oe) {
            String msg = UamsException.getNestedMessage("error was thrown from " + authn_step.getClass().getName() + ".doPre()", oe);
            DebugLog.log("N/A", this, "service", msg);
            ((HttpServletRequest) request).getSession().setAttribute(UamsServletUtil.EXCEPTION, oe);
            UamsServletUtil. debugUrl(1,UamsServletUtil.getErrorPage());
            ((HttpServletResponse) response).sendRedirect(UamsServletUtil.getErrorPage());
            return;
        }

        HttpSession session=((HttpServletRequest)request).getSession();
        // SKIP_FORM is compared case-insensitively, so "TRUE" also skips. The attribute stays in
        // the session, where the step's doPost reads it and returns an empty response.
        String skipForm=(String)session.getAttribute(UamsServletUtil.SKIP_FORM);
        if(skipForm!=null && skipForm.equalsIgnoreCase("true")){
            String redirct=UamsServletUtil.getPostLoginServlet();
            DebugLog.log(UamsLog.S_UAMS_WARNING, UamsLog.F_UAMS_LOGIN_SERVICE,"Skip JSP page. Redirect to "+redirct);
            UamsServletUtil. debugUrl(1,redirct);
            ((HttpServletResponse) response).sendRedirect(redirct);
            return;
        }
        // forward request and response to the JSP

        String jsp=authn_step.getJsp();
        // Add error message (if was set) as a request attribute for the target page
        // errorMsg can be in request or session depending on the way path was chosen and its location in flow
        String errorMsg = UamsServletUtil.getErrorMessage(request);

        // A message in the request wins, and the session is checked only when that message is null
        // or blank.
        if (errorMsg == null || errorMsg.trim().length() == 0) {
            // The session copy is removed once read, so the message appears on one rendering only
            // and not again on the next visit.
            errorMsg = (String) (((HttpServletRequest) request).getSession())
            .getAttribute(UamsServletUtil.ERROR_MESSAGE);

            (((HttpServletRequest) request).getSession())
            .removeAttribute(UamsServletUtil.ERROR_MESSAGE);
            if (errorMsg != null && errorMsg.trim().length() != 0) {
                // URLEncoder turns spaces into plus signs, so "Please fill in" becomes
                // "Please+fill+in" and the page must decode it before display.
                errorMsg = URLEncoder.encode(errorMsg,
                        "UTF-8");
                request.setAttribute(
                        UamsServletUtil.ERROR_MESSAGE,
                        errorMsg);
            }


        } else { // error msg is in request - set this error message to be displayed in target page

            errorMsg = URLEncoder.encode(errorMsg,
                    "UTF-8");
            request.setAttribute(UamsServletUtil.ERROR_MESSAGE,
                    errorMsg);
        }

        DebugLog.log(UamsLog.S_UAMS_DEBUG,UamsLog.F_UAMS_LOGIN_SERVICE, "response is being redirected to: " + jsp);
        UamsServletUtil.debugUrl(1,jsp);
        // Only the part from the last slash on is kept, so "<prefix>/UamsForms/LoginStep3" becomes
        // "/LoginStep3", which the dispatcher resolves against this web application's root. The
        // prefix added by getJsp shows up only in the debug output above.
        jsp=jsp.substring(jsp.lastIndexOf("/"));
        RequestDispatcher reqDispatcher = request.getRequestDispatcher(jsp);
        reqDispatcher.forward(request, response);
    }

}
