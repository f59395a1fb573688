package mellano.uamsx.acm.client.login.servlet;

import mellano.uams.UamsOperationException;
import mellano.uamsimpl.client.login.servlet.BaseLoginInfoCollector;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * This class reads the values needed to perform login from
 * configuration files.
 */
public class AcmLoginInfoCollector extends BaseLoginInfoCollector
{
	/**
	 * Returns configured url based on the application id
	 * @param request - the servlet request
	 */
	public String getUamsFormsUrl(ServletRequest request)
	    throws UamsOperationException
    {
		//make sure this is initialized
		init();
		//look for application id
		String appId = request.getParameter("APP_ID");
		//if not in request - look in session
		if ((appId == null) || (appId.equals("")))
		{
			// This assumes an HTTP request. getSession() creates a session if none exists.
			HttpSession httpSession = ((HttpServletRequest)request).getSession();
			appId = (String)httpSession.getAttribute("app_id");
		}
		// The session attribute is named "app_id", unlike the "APP_ID" request parameter.
		if (appId != null)
		{
			//try to find url based on the application id
			String keyToUrl = "servlet.login.url." + appId;
			// For appId "A1", this looks up "servlet.login.url.A1".
			String appLoginFormsUrl = propsReaderService.getString(null, keyToUrl, null);
			if (appLoginFormsUrl != null)
			{
				return appLoginFormsUrl;
			}
		}
	    //not found in configuration, try default url
		String loginFormsUrl = propsReaderService.getString(null, "servlet.login.url", null);
		// The default key is used when no application-specific url is found. If both are missing,
		// the login fails.
		if (loginFormsUrl == null)
			throw new UamsOperationException("Url to Uams Forms is not configured ");
		return loginFormsUrl;
	}
}
