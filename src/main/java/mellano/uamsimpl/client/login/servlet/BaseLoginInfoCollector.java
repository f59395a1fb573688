/*
 * Supplies the base URL of the UAMS login forms to the servlet login code. getUamsFormsUrl first
 * calls init, which looks up the system properties service only while the field is still null. It
 * then reads servlet.login.url on every call. A missing setting or a failed service lookup
 * surfaces as UamsOperationException, and the lookup failure is also written to the debug log.
 */
package mellano.uamsimpl.client.login.servlet;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import javax.servlet.ServletRequest;

public class BaseLoginInfoCollector implements LoginInfoCollector {

    public static final String PN_UAMS_LOGIN_FORMS = "servlet.login.url";
    protected String loginFormsUrl = null;

    protected UamsSystemPropertiesReader propsReaderService = null;

    /** Default consructor */
    public BaseLoginInfoCollector() {
        super();
    }

    /**
     * Returns the configured url of the UAMS forms.
     */
    public String getUamsFormsUrl(ServletRequest request) throws UamsOperationException {

        init();
        loginFormsUrl = propsReaderService.getString(null, PN_UAMS_LOGIN_FORMS, null);
        if(loginFormsUrl == null) {
            throw new UamsOperationException("Url to Uams Forms is not configured ");
        }
        return loginFormsUrl;
    }
    
    /**
     * Looks up the system properties service once.
     */
    protected void init() throws UamsOperationException {

        if(propsReaderService == null) {
            try {
                propsReaderService = (UamsSystemPropertiesReader)UamsSystem.getService(null, "UamsSystemProperties");

            } catch (Exception e) {

                String msg = UamsException.getNestedMessage("LoginInfoCollector failed to get UamsSystemProperties", e);
                DebugLog.log("N/A", msg);
                throw new UamsOperationException(msg);
            }
        }
    }
}
