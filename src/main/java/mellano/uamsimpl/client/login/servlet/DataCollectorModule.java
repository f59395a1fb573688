/*
 * Provides a UAMS module whose service collects servlet login data. The inner DataCollector either
 * builds LoginInputData from request parameters, or redirects the browser to a login or
 * change-password form and returns null. init must run before the service is used: it loads the
 * properties reader, creates the LoginInfoCollector that supplies the forms URL, and sets the
 * parameter names, locale, host name and new-password lifetime that DataCollector reads from the
 * outer instance. A password change takes two passes: the first sets a GO_TOSRV flag in the login
 * context profile and redirects, and the next, seeing the flag and the submitted fields, returns
 * input with the new credential.
 */
package mellano.uamsimpl.client.login.servlet;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.servlet.UamsDataCollector;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.client.login.sso.servlet.UamsServletUtil;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.utils.Tracer;
import mellano.uamsimpl.shared.utils.resource.UamsLanguageResource;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>DataCollectorModule</code> is a sample UamsService implementation for
 * obtaining additional information from UAMS client such as username,
 * password, and/or target system (in case of single sign on )
 *
 */

public class DataCollectorModule extends UamsAbstractModule {

    /**
     * Created by a field initializer, so createService runs during construction, before a subclass
     * constructor body. getService returns this instance until terminate clears it.
     */
    protected UamsService dataCollector = createService();

    /**
     * Fallback request parameter names, used when the module configuration does not set
     * PN_USERNAME, PN_CREDENTIAL or PN_NEW_CREDENTIAL.
     */
    protected String DEFAULT_PN_USERNAME   = "USERNAME";
    protected String DEFAULT_PN_CREDENTIAL = "PASSWORD";
    protected String DEFAULT_PN_NEW_CREDENTIAL = "NEW_PASSWORD";

    /**
     * Keys looked up in the module's own configuration properties in init.
     */
    protected String PN_USERNAME = "servlet.datacollector.username";
    protected String PN_CREDENTIAL = "servlet.datacollector.password";
    protected String PN_NEW_CREDENTIAL = "servlet.datacollector.new_password";
    protected String PN_NEW_CREDENTIALS_EXPIRATION = "new.credential.expiration";
    protected String PN_UAMS_PROPS_READER = "servlet.datacollector.syspropsreader";

    /**
     * Texts used when the language resource lookup for the matching key below returns null.
     */
    protected static final String PASSWORD_EXPIRED_DEFAULT = 
	"Password has expired and must be replaced";
    protected static final String INVALID_NEW_PASSWORD_DEFAULT = 
	"Invalid new password. Password does not apply to password validation policy.";

    protected static final String PASSWORD_EXPIRED = 
	"DATACOLLECTORMODULE.password_expired";
    protected static final String INVALID_NEW_PASSWORD = 
	"DATACOLLECTORMODULE.invalid_new_password";

    /**
     * Lifetime of a new password in days; init turns it into milliseconds in credExpiration.
     */
    protected int DEFAULT_NEW_CREDENTIALS_EXPIRATION = 30;
    protected long credExpiration;


    /**
     * Appended to the forms URL from the info collector to build each redirect target.
     */
    public static final String PN_UAMS_LOGIN_FORM_NAME  = "/LoginForm.jsp";
    public static final String PN_UAMS_CHANGE_PWD_FORM_NAME = "/ChangePasswordForm.jsp";
    protected String loginForm  = null;
    protected String changePwdForm = null;
    protected String TARGET_TAG   = "target";
    /**
     * Profile key of the flag that marks the change-password form as already shown for this login
     * context.
     */
    protected String GO_TOSERVER = "GO_TOSRV";

    /**
     * These hold the configured request parameter names, not user values; init fills them.
     */
    protected String username  = null;
    protected String cred = null;
    protected String new_cred = null;
    protected String localHost = null;

    protected UamsSystemPropertiesReader propsReaderService = null;

    protected LoginInfoCollector infoCollector = null;
    /**
     * JVM default until init finds both a language and a country setting.
     */
    protected Locale locale = Locale.getDefault();

    /** protected nested class */

    protected class DataCollector implements UamsDataCollector, UamsService {

        /**
         * Default constructor
         */
        public DataCollector() {}
       
        /*
        * Collects the initial login data or redirects to the login form
        */
        public UamsLoginInputData collectLoginData(ServletRequest request, ServletResponse response)
            throws UamsOperationException {

            // Both the name and the password parameter must be present. Otherwise the request
            // counts as a first visit and is redirected to the login form.
            String m_user = request.getParameter(DataCollectorModule.this.username);
            String m_cred = request.getParameter(DataCollectorModule.this.cred);

            if (m_user != null && m_cred  != null) {

                UamsCredential cred =
                new UamsPasswordCredential(m_cred);

                // The target is null and the fourth argument is 0L here; the change-password input
                // uses 1L.
                LoginInputData input = new LoginInputData(m_user, cred,  null,
                                                          0L, DataCollectorModule.this.localHost, DataCollectorModule.this.localHost, null);
                return input;
            }

            try {
                try {
                    String loginForm = DataCollectorModule.this.
                        infoCollector.getUamsFormsUrl(request) +
                        PN_UAMS_LOGIN_FORM_NAME;

                    // prepareForwardURL always opens the query with a question mark. It carries
                    // the request's remaining parameters plus a target parameter holding the
                    // requested URL.
                    String url = loginForm + prepareForwardURL(request);

		    String errorMess = request.getParameter("errorMessage");
		    
	            // A non-null errorMessage from the request is passed on to the form, URL-encoded,
	            // joined with & or ? depending on whether the URL already has a query.
	            if(errorMess != null ) {

		       if (url.indexOf("?") != -1) {
 		           url += "&errorMessage=" + encodeParam(errorMess);
		       } else {
 		           url += "?errorMessage=" + encodeParam(errorMess);
		       }
		    } 

                    System.out.println("******* DC: url = " + url);
		    UamsServletUtil.debugUrl(1, url);

                    ((HttpServletResponse) response).sendRedirect(url);

               } catch (Throwable e) {
                    // Rethrown so the outer catch can wrap exceptions from building the URL or
                    // sending the redirect.
                    throw e;
               }
            } catch (Exception e) {
                String msg = UamsException.getNestedMessage("failed: ", e);
                System.out.println(msg);
                throw new UamsOperationException(msg);
            }
            // Null tells the caller that a redirect was sent and no input is available yet.
            return null;

        } // collectLoginData()
      
        /*
        * Collects the data for a password change or redirects to the change password form
        */
       public UamsLoginInputData collectLoginData(UamsLoginContext ctx,
                                                  ServletRequest request,
                                                  ServletResponse response) throws UamsOperationException {

           // Holds the localized message for the change-password form, chosen from the interaction
           // data type.
           String sign = null;

            // retrieving additional data - 'stored by the extension
           Object interactionData = getStoredInteractionData(ctx);

           // Stays false unless the profile holds the flag from an earlier redirect. Without it,
           // submitted fields are ignored and the form is shown again.
           boolean goToServer   = false;

           if (interactionData instanceof CredExpiredRespAdditionalData) {

               sign = UamsLanguageResource.getString
		          (DataCollectorModule.PASSWORD_EXPIRED, 
			  DataCollectorModule.this.locale);
	       if( sign == null ) {
		   sign = DataCollectorModule.PASSWORD_EXPIRED_DEFAULT;
	       }
               Tracer.TRACE("Old cred expired and must be replaced.");

               // The redirect branch below stores the flag as a Boolean; a missing entry means the
               // form has not been shown for this context.
               Object oo = ctx.getProfile().get(DataCollectorModule.this.GO_TOSERVER);
               goToServer = (oo == null)? false : ((Boolean)oo).booleanValue();
           }
           else if (interactionData instanceof CredChangeNotVerifiedAdditionalData) {

               // return new cred or (txt: url for user to enter new cred).
               // If the new credential is same as the old one one more time goes to server.
               // There the user will be notified about it

               sign = UamsLanguageResource.getString
		          (DataCollectorModule.INVALID_NEW_PASSWORD, 
			  DataCollectorModule.this.locale);

	       if( sign == null ) {
		   sign = DataCollectorModule.INVALID_NEW_PASSWORD_DEFAULT;
	       }


               Tracer.TRACE("You have entered an invalid password. Please try another.");

               Object oo = ctx.getProfile().get(DataCollectorModule.this.GO_TOSERVER);
               goToServer = (oo == null)? false : ((Boolean)oo).booleanValue();

           }
           else {
               return null;
           }

           // Password expired or Invalid New Password

           String m_user = request.getParameter(DataCollectorModule.this.username);
           // Values are read through the configured parameter names; pwd_target uses the fixed
           // name PWD_TARGET.
           String m_old_cred = request.getParameter(DataCollectorModule.this.cred);
           String m_new_cred = request.getParameter(DataCollectorModule.this.new_cred);
           String pwd_target = request.getParameter("PWD_TARGET");
           LoginInputData input = null;

           // All three fields and the flag are needed. If any is missing, the user is sent to the
           // form again, which sets the flag to true.
           if (m_user != null && m_old_cred != null && m_new_cred != null && goToServer) {

               UamsCredential oldCredential = new UamsPasswordCredential(m_old_cred);

               // Example: with the default 30 days, credExpiration is 2,592,000,000 ms, so the new
               // credential expires 30 days from now.
               long credExpDate = DataCollectorModule.this.credExpiration +
                                  System.currentTimeMillis();

               UamsCredential newCredential = new UamsPasswordCredential(m_new_cred,
                                                                           credExpDate);
               Hashtable props = new Hashtable();
               // The new password goes in under new_credential, the key the JAAS second step also
               // uses, while the old password stays the main credential.
               props.put("new_credential", newCredential);

               input = new LoginInputData(m_user,
                                          oldCredential,
                                          pwd_target,
                                          1L,
                                          DataCollectorModule.this.localHost,
                                          DataCollectorModule.this.localHost, props);
               return input;
           }

           // redirect
           try {
               String changePwdForm = DataCollectorModule.this.
                   infoCollector.getUamsFormsUrl(request) +
                   PN_UAMS_CHANGE_PWD_FORM_NAME;

               // Set before the redirect so the next request for this context is taken as the form
               // submission.
               ctx.getProfile().put(DataCollectorModule.this.GO_TOSERVER, Boolean.TRUE);

	       // The &sign and &m_user parts rely on prepareForwardURL always opening the query; a
	       // null m_user is sent as the text null by encodeParam.
	       String urlStr = changePwdForm + prepareForwardURL(request)
		                             + "&sign="     + encodeParam(sign)
					     + "&m_user=" + encodeParam(m_user);

               System.out.println("******* DC change pwd: url = " + urlStr);
	       UamsServletUtil.debugUrl(1, urlStr);

               ((HttpServletResponse) response).sendRedirect(urlStr);

           } catch (Throwable e) {
               // Clearing the flag on failure keeps the next call from treating a request as a
               // submitted form when no form was sent.
               ctx.getProfile().remove(DataCollectorModule.this.GO_TOSERVER);
               String msg = UamsException.getNestedMessage("failed: ", e);
               System.out.println(msg);
               throw new UamsOperationException(msg);
           }

           // Problems while building or sending the redirect reach the caller as
           // UamsOperationException. Null is returned after the redirect.
           return null;

       } // collectLoginData()

       /**
        * checkKnownResponseTypes()
        */
       protected boolean checkKnownResponseTypes(Object interactionData) {

           // Only these two interaction types are handled; getStoredInteractionData rejects
           // anything else.
           return (interactionData instanceof CredExpiredRespAdditionalData ||
                   interactionData instanceof CredChangeNotVerifiedAdditionalData);

       } // checkKnownResponseTypes(()

       /**
        * getStoredInteractionData()
        */
       protected Object getStoredInteractionData(UamsLoginContext ctx) throws UamsOperationException {

            // Reads the interactData entry from the context profile. A null context, null profile,
            // missing entry or unknown type each raises UamsOperationException.
            if (ctx == null){
                throw new UamsOperationException("context is missing");
            }
            Hashtable h = ctx.getProfile();
            Object interactionData = null;

            if (h == null || (interactionData = h.get("interactData")) == null){
                throw new UamsOperationException("interaction data missing");
            }
            interactionData = h.get("interactData");

            if (!checkKnownResponseTypes(interactionData)) {

                System.out.println("Unknown response type: " +
                                    interactionData.getClass().getName());
                throw new UamsOperationException("unknown response type: " +
                                                 interactionData.getClass().getName());
            }

            return interactionData;

        } // getStoredInteractionData()


        /**
         * prepareForwardURL()
         */

        protected String prepareForwardURL(ServletRequest request) {

            // Example: parameters a=1 and PASSWORD=x give ?a=1&target= followed by the encoded
            // request URL. With no forwardable parameters the result is ?target= and the encoded
            // URL.
            String params = getPartParams(request);
            String target = encodeParam(((HttpServletRequest) request).getRequestURL().toString());

            return (params != null) ? params + "&" + DataCollectorModule.
                                      this.TARGET_TAG + '=' + target :
                                      "?" + DataCollectorModule.
                                      this.TARGET_TAG + '=' + target;

        } // prepareForwardURL(ServletRequest request)

        protected String getPartParams(ServletRequest request) {

            // Builds a query string from the request parameters, starting with ? and joining with
            // &. Returns null when nothing is left after filtering.
            StringBuffer params = new StringBuffer();
            boolean first = true;

            Enumeration ens = request.getParameterNames();

            String name = null;
            String value = null;

            while(ens.hasMoreElements()) {
                name = (String)ens.nextElement();
                // getParameter gives the first value only. The filter below compares against the
                // literal default names and the configured ones.
                value = request.getParameter(name);
                // passwords and messages are not forwarded
                if (name.equals(DataCollectorModule.this.new_cred) ||
                    name.equals(DataCollectorModule.this.cred) ||
                    name.equals("NEW_PASSWORD") || name.equals("PASSWORD") ||
                    name.equals("errorMessage") || name.equals("sign")) {
                    continue;
                }
                if(first) {
                    params.append("?").append(encodeParam(name)).append("=").append(encodeParam(value));
                    first = false;
                } else {
                    params.append("&").append(encodeParam(name)).append("=").append(encodeParam(value));
                }
            }
            return (params.length()==0) ? null : params.toString();
        }

        /**
         * String.valueOf turns a null value into the text null before it is encoded.
         */
        private String encodeParam(String value) {
            String s = String.valueOf(value);
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return s;
            }
        }

    }

    /**
     * Default constructor
     */
    public DataCollectorModule() {
        super();
    }
    /**
     * creates a service instance
     */
    protected UamsService createService() {
        // Called from the field initializer of dataCollector; a subclass can override it to supply
        // a different service.
        return new DataCollector();
    }
    /*
        * Returns implementation descriptor
        */
    public UamsModuleDescriptor introduce() {
        return null;
    }
    /*
    * Initiates instance of this module implementation
    */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws UamsOperationException {

        // The properties reader is named in the module configuration and resolved through the
        // management context. A missing name raises UamsConfigurationException, a failed lookup
        // UamsOperationException.
        String propsReaderName = props.getString(PN_UAMS_PROPS_READER, null);

        if(propsReaderName == null) {
            throw new UamsConfigurationException("not configured: " + 
                                                 PN_UAMS_PROPS_READER);
        }
        propsReaderService = (UamsSystemPropertiesReader) ctx.lookup(propsReaderName);

        if(propsReaderService == null) {
            throw new UamsOperationException("PropsReaderService service not found: " + 
                                             propsReaderName);
        }

        // info.collector.class is read with the filter's default class name as fallback, then
        // loaded by reflection, so the class needs an accessible no-argument constructor.
        String infoCollectorName = propsReaderService.
                getString(null, "info.collector.class", 
                          LoginFilter.DEFAULT_INFO_COLLECTOR);
        try {
            infoCollector = (LoginInfoCollector) (Class.forName(infoCollectorName)).
                                                         newInstance();

        } catch(Exception e) {

            String msg = UamsException.getNestedMessage("UamsSystem error: " +
                                                        "failed to load info collector class " +
                                                        infoCollectorName, e);
            System.out.println(msg);
            throw new UamsOperationException(msg);

        }

        // Request parameter names default to USERNAME, PASSWORD and NEW_PASSWORD.
        username = props.getString(PN_USERNAME, DEFAULT_PN_USERNAME);
        cred = props.getString(PN_CREDENTIAL, DEFAULT_PN_CREDENTIAL);
        new_cred = props.getString(PN_NEW_CREDENTIAL, DEFAULT_PN_NEW_CREDENTIAL);

        String language = propsReaderService.getString(null, "servlet.locale.language", null);
        String country  = propsReaderService.getString(null, "servlet.locale.country", null);

        if( language != null && country != null ) {
            locale = new Locale(language, country);
        }

        // configured in days, kept in milliseconds
        credExpiration = 86400000L *
               props.getInt(PN_NEW_CREDENTIALS_EXPIRATION,
                            DEFAULT_NEW_CREDENTIALS_EXPIRATION);

        try {
            // The local host name is resolved once here and reused in every request's input data.
            localHost = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {

            String msg = UamsException.getNestedMessage("failed: ", ex);
            System.out.println(msg);
            throw new UamsOperationException(msg);
        }
    }
    /*
    * Terminates instance of this module
    */
    public void terminate() throws UamsOperationException {
        // After terminate, getService returns null.
        dataCollector = null;
    }
    /*
    * Gets service interface object
    */
    public UamsService getService(){
        return dataCollector;
    }
}
