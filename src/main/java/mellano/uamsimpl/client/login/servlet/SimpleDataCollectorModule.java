/*
 * Supplies a data collector that turns servlet request parameters into LoginInputData for the
 * login service. init resolves the local host name and a password credential service, then creates
 * the collector. The collector reads four reserved parameters and copies every other parameter
 * into a property table. It then builds input in login mode (0) or change-password mode (1); the
 * change-password mode adds a new credential made by the password service. init must run first,
 * since localHost and pwd_service come from it.
 */
package mellano.uamsimpl.client.login.servlet;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.servlet.UamsDataCollector;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.LoginInputData;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SimpleDataCollectorModule extends UamsAbstractModule {

    /**
     * Config property whose value is the lookup name of the password credential service.
     */
    protected String PN_UAMS_PROPS_READER = "pwd.cred.service";

    protected UamsService service = null;
    protected UamsPasswordCredentialService pwd_service = null;
    /**
     * Host name of this machine, passed as both host arguments of every LoginInputData built here.
     */
    protected String localHost = null;

    public SimpleDataCollectorModule() {
    }

    public UamsModuleDescriptor introduce() {
        return null;
    }

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // get hostname
        try {
            // Any failure to resolve the local host aborts init with UamsOperationException
            // carrying the nested message.
            localHost = InetAddress.getLocalHost().getHostName();
        } catch (Exception ex) {
            throw new UamsOperationException(UamsException.getNestedMessage(ex));
        }
        // get password credential service
        String name = props.getString(PN_UAMS_PROPS_READER, null);
        if (name == null)
            throw new
                    UamsConfigurationException("Service " +
                    PN_UAMS_PROPS_READER + " was not configured.");
        pwd_service = (UamsPasswordCredentialService) ctx.lookup(name);
        if (pwd_service == null)
            throw new
                    UamsConfigurationException("Service " +
                    name + " was not found.");

        //create services
        service = createService();
    }

    public void terminate() throws UamsOperationException {
        service = null;
        pwd_service = null;
    }


    public UamsService getService() {
        return service;
    }


    public UamsService createService() {
        return new SimpleDataCollector();
    }


    protected class SimpleDataCollector implements UamsDataCollector, UamsService {

        public UamsLoginInputData collectLoginData(ServletRequest request, ServletResponse response)
                throws UamsOperationException {
            return collectLoginData(null, request, response);
        }

        /**
         * The context argument is not read; each of the four reserved parameters is null when
         * absent from the request.
         */
        public UamsLoginInputData collectLoginData(UamsLoginContext ctx, ServletRequest request, ServletResponse response)
                throws UamsOperationException {

            String username = request.getParameter("UamsUsername");
            String password = request.getParameter("UamsPassword");
            String newPassword = request.getParameter("UamsNewPassword");
            String target = request.getParameter("UamsTarget");

            // Non-reserved parameters become login properties: a request with UamsUsername,
            // UamsPassword and lang=en yields props {lang=en}.
            Hashtable props = new Hashtable();
            Enumeration names = request.getParameterNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                if (name.equals("UamsUsername"))
                    continue;
                if (name.equals("UamsPassword"))
                    continue;
                if (name.equals("UamsTarget"))
                    continue;
                if (name.equals("UamsNewPassword"))
                    continue;

                // getParameter returns only the first value of a multi-valued parameter, so extra
                // values are dropped.
                String value = request.getParameter(name);
                props.put(name, value);
            }
            LoginInputData input = null;

            //create old password credential
            UamsCredential cred = new UamsPasswordCredential(password);

            // Mode is chosen only by whether UamsNewPassword is present: absent gives mode 0, and
            // any value, even an empty one, gives mode 1.
            if (newPassword == null) { // Login mode
                input = new LoginInputData(username, cred, target,
                        0L, localHost, localHost, props);

            } else { // Change password mode

                //create new password credential
                UamsCredential new_cred = null;
                // A UamsOperationException passes through unchanged; any other UamsException is
                // rewrapped with its nested message so the method's throws clause holds.
                try {
                    new_cred = pwd_service.createPasswordCredential(null, newPassword);
                } catch (UamsOperationException e) {
                    throw e;
                } catch (UamsException e) {
                    throw new UamsOperationException(UamsException.getNestedMessage(e));
                }

                //create input data
                props.put("new_credential", new_cred);
                input = new LoginInputData(username, cred, target,
                        1L, localHost, localHost, props);
            }
            return input;
        }
    }
}
