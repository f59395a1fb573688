/*
 * Builds the credentials form step of a single sign-on login and reads its answer. doPre lists
 * every namespace by its description and puts that list in the HTTP session, with the previously
 * chosen or root namespace first. doPre also fills the static description-to-name table and the
 * root name and delimiter that doPost reads, so doPre must run before doPost. doPost maps the
 * chosen description back to a namespace and prefixes the user name with it. It then either flags
 * a change-password pass or returns login input data for the next step.
 */
package mellano.uamsx.acm.client.login.sso.servlet.ip.step;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.obj.UamsObjectNameHelper;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStep;
import mellano.uamsimpl.client.login.sso.servlet.ip.step.UamsLoginStepResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;
import mellano.uamsimpl.tools.protection.coder.CodingEntity;

import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * ACM login steps
 */
public class CredentialsStep implements UamsLoginStep
{
	/**
	 * Key used both as the request parameter holding the typed user name and as the session
	 * attribute that keeps the escaped name without a namespace prefix.
	 */
	final public static String	USERNAME				= UamsServletUtil.USERNAME;

	/**
	 * Key in the target parameters table whose value doPost copies under "appId".
	 */
	final public static String	APPLICATION				= "APP_ID";

	/**
	 * Session attribute that receives the escaped user name with its namespace prefix.
	 */
	final public static String	FULL_USERNAME			= UamsServletUtil.FULL_USERNAME;

	/**
	 * When this request parameter is present, doPost stops before building login data.
	 */
	final public static String	CHANGE_PASSWD_IND		= UamsServletUtil.CHANGE_PASSWD_IND;

	final public static String	PASSWORD				= "uams_sso_" + "password";

	/**
	 * The name_space list of descriptors variable name
	 */
	final public static String	NAME_SPACE_LIST			= UamsServletUtil.NAME_SPACE_LIST;

	/**
	 * The delimiter
	 */
	public static String		NM_SP_DELIMITER;

	/**
	 * Name space descriptor tag from the JSP name_space descriptor list
	 */
	final public static String	NAME_SPACE_TAG			= UamsServletUtil.NAME_SPACE_TAG;

	/**
	 * Static, so it is shared by every instance and request; each doPre call overwrites it with a
	 * fresh lookup.
	 */
	protected static UamsObjectManager m_man;

	protected static UamsObject m_obj;

	protected static UamsObjectNameHelper nameSPHelper;

	/**
	 * Always null here; it is passed as the session argument on every manager call.
	 */
	protected static Object m_session = null;

	protected static final String	NSPC_NAME				= "0";

	/**
	 * Maps namespace description to namespace name. doPre only adds entries, so entries from
	 * earlier requests stay and every instance shares the table.
	 */
	protected static Hashtable		nameSpaceHash			= new Hashtable();

	/**
	 * Empty rather than null when the helper returns none. doPost leaves user names unprefixed
	 * when the selected namespace equals it.
	 */
	protected static String rootSpName = null;

	/**
	 * servlet url for credentials input
	 */
	private final String jsp = "/UamsForms/LoginStep1";

	/**
	 * get remote url of the step
	 */
	public String getJsp()
	{
		// Without a configured prefix the relative path is returned as is; otherwise the prefix is
		// put in front of it.
		if( UamsServletUtil.getFullUrlPrefix()==null )
			return jsp;

		String fullUrl = UamsServletUtil.getFullUrlPrefix().concat(jsp);

		return fullUrl;
	}


	/**
	 * Add the name_space selection list to the HTTP session.
	 *
	 * @param	request	is of type HttpServletRequest
	 */

	public void doPre(ServletRequest request, ServletResponse response) throws UamsOperationException
	{
		// getSession() creates a session when none exists, so the list can always be stored.
		HttpSession   httpSession  = ((HttpServletRequest) request).getSession();
		Vector        nameSpaceDescriptor = new Vector();

		try
		{

				m_man =
					(UamsObjectManager) UamsSystem.getService(
						null,
						"UamsNamespaceROAccessManager");
				nameSPHelper = (UamsObjectNameHelper)UamsSystem.getService(
							null, "UamsObjectNameHelper");
				rootSpName = nameSPHelper.getRootNamespace();

				// doPost later passes this value to replaceAll, which reads it as a regular
				// expression.
				NM_SP_DELIMITER=nameSPHelper.getNamespaceNameDelimiter(null);

				if(rootSpName==null)
					rootSpName="";

				// This is the descriptor that doPost stored after an earlier submit. It resolves
				// only if the table already holds it; otherwise it falls back to "".
				String nameSpaceDescSlct = (String)httpSession.getAttribute( NAME_SPACE_TAG );

				String nameSpaceSlct = new String("");

				if (nameSpaceDescSlct!=null)
				{
					nameSpaceSlct = (String)nameSpaceHash.get(nameSpaceDescSlct);
				}
				else
					nameSpaceSlct = "";

				if(nameSpaceSlct==null)
					nameSpaceSlct = "";

				// The namespace to put at the head of the list: the earlier choice if known, else
				// the root.
				String firstSpName = new String(rootSpName);

				if(!nameSpaceSlct.equals(""))
					firstSpName = nameSpaceSlct;

						UamsEnumeration objects = m_man.getObjects( m_session, null, Long.MAX_VALUE );
						int i = 0;

						while( objects.hasMore() )
						{
							UamsObject enumObj = (UamsObject)objects.next();

								// Each namespace is fetched again by name so its description can
								// be read, with "" when the property is missing.
								UamsNamespace getObj = (UamsNamespace)m_man.getObject( m_session, enumObj.getName());

								String nameSpace = getObj.getName();

								Object descr = getObj.getProperty("description","");

								// Descriptions are keys, so two namespaces with the same
								// description leave only the later name.
								nameSpaceHash.put(descr,nameSpace);

								// The matching namespace goes to index 0 and the rest follow in
								// enumeration order. For example, with namespaces root, a and b
								// and an earlier choice of b, the list is b, root, a by
								// description.
								if(nameSpace.equals(firstSpName))
									nameSpaceDescriptor.add( 0, descr );
								else
							nameSpaceDescriptor.add( descr );

								i++;
						}

		      DebugLog.log( "N/A", this, "doPre", " name_space names "+nameSpaceHash.toString() );

		      // An empty enumeration is an error, so the form never gets an empty list.
		      if( i==0 )
		      	throw new UamsOperationException("CredentialsSteps: No name_spaces found");

		     if( objects.hasMore() )
      			throw new UamsOperationException("CredentialsSteps: No enough room for name_spaces");

		}
		catch( UamsException ue )
		{
 	     	// Only the message is kept; the list is not stored when an exception occurs.
 	     	throw new UamsOperationException( ue.getMessage() );

		}

		httpSession.setAttribute( NAME_SPACE_LIST, nameSpaceDescriptor );
    }



    /**
     * read additional parameters entered by the user.
     *
     * @param	request	
     * @param	response
     */

    public UamsLoginStepResponse doPost(ServletRequest request, ServletResponse response) throws UamsOperationException
    {
		UamsLoginStepResponse authnStepResponse = new UamsLoginStepResponse();

		// Mandatory inputs : login name and password
		String password = request.getParameter(PASSWORD);
		// The raw value is kept for the login itself, while the escaped copy goes to the session
		// and the logs.
		String username = request.getParameter(USERNAME);
		String loginname = username;
		username = UamsServletUtil.escape(username ,CodingEntity.HTML,"");

		//short name
		String shortname = username;

		if( UamsServletUtil.getAdditionalParams() )
	   		UamsServletUtil.setTargetParameters(request);

		String nameSpaceDescrpt = request.getParameter(NAME_SPACE_TAG);
		nameSpaceDescrpt  = UamsServletUtil.escape(nameSpaceDescrpt  ,CodingEntity.HTML,"");

		DebugLog.log( "N/A", this, "doPost", "Selected name space descriptor is: "+nameSpaceDescrpt );

		//substitute name space descriptor with the corresponding name
		String nameSpace = null;

		if(nameSpaceDescrpt!=null)
			nameSpace = (String)nameSpaceHash.get(nameSpaceDescrpt);

		// Example: namespace "corp", delimiter "/" and user "jdoe" give "corp/jdoe". A nested name
		// "a/b" first becomes "a.b", giving "a.b/jdoe".
		if(nameSpace!=null && nameSpace.trim().length()!=0 && !nameSpace.equals(rootSpName))
		{
			nameSpace = nameSpace.replaceAll(NM_SP_DELIMITER,".");
			if(loginname!=null)
				loginname = nameSpace.trim()+NM_SP_DELIMITER+loginname;
			username = nameSpace.trim()+NM_SP_DELIMITER+username;
		}

		DebugLog.log( "N/A", this, "doPost", "Formatted user ID is: "+username );

		//put the user id into the session
		if(username!=null)
		{
		  ((HttpServletRequest)request).getSession().setAttribute(FULL_USERNAME,username);
		  ((HttpServletRequest)request).getSession().setAttribute(USERNAME,shortname);
		  // Storing the choice lets the next doPre put this namespace first.
		  if(nameSpaceDescrpt!=null)
		    ((HttpServletRequest)request).getSession().setAttribute(NAME_SPACE_TAG,nameSpaceDescrpt);
		}

		String change_passwd_ind = request.getParameter(CHANGE_PASSWD_IND);

		// The response returned here carries neither an error nor login data, and SKIP_STEP is
		// set.
		if(change_passwd_ind!=null)
		{
	    HttpSession session = ((HttpServletRequest) request).getSession();

			session.setAttribute(CHANGE_PASSWD_IND,change_passwd_ind);
			//when the password ID is changed, the next step is the change password step.
			//So, if only Skip_Step attribute is set to true
			session.setAttribute( UamsServletUtil.SKIP_STEP, "true" );

			return authnStepResponse;
		}

		//if login to ACM with Change Password ID is successful,
		//the CHANGE_PASSWD_IND attribute is no longed needed.
		((HttpServletRequest)request).getSession().removeAttribute(CHANGE_PASSWD_IND);

		 // The localized message is used, with the English text as a fallback.
		 if ((password == null) || (username == null))
		 {
				String errMgs = UamsLanguageResource.getString("UAMSSERVLETUTIL.mandatory_input_missing", UamsServletUtil.getLocale() );

				if( errMgs==null ) errMgs = "Please fill in all the mandatory fields.";
						authnStepResponse.setErrorMessage( errMgs );
				}
		 else
		 {
				// username and password entered. Set them in the Hashtable
				// so that they will be used by the next step in
				// the UamsLoginService object to perform the login.

				Hashtable inData = new Hashtable();

				// The target parameters table from the session is used itself, not copied, so
				// adding appId also changes the session's table.
				Object obj = ((HttpServletRequest)request).getSession().getAttribute(UamsServletUtil.TARGET_PARAMETERS);

				if(obj != null)
		  		inData = (Hashtable)obj;

				if(inData != null && inData.get(APPLICATION) != null)
		  		inData.put("appId", inData.get(APPLICATION));

				// The raw, prefixed login name is preferred; the escaped name is used only when
				// the raw one is null.
				UamsLoginInputData loginInputData =
					new LoginInputData(
						loginname != null ? loginname : username,
						new UamsPasswordCredential(password),
						null,
						0L,
						UamsServletUtil.getServiceProviderHost(request),
						UamsServletUtil.getIdentityProviderHost(),
						inData);

				authnStepResponse.setLoginInputData(loginInputData);
		 }

		 return authnStepResponse;
	}
}
