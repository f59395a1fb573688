/*
 * Runs an interactive login by pairing two services that init looks up by name: a data collector
 * that gathers input and a login SP that checks it. LoginService asks the collector for data and
 * sends it to the SP. While the returned context has status 2, it feeds each SP response back to
 * the collector and the SP's latest context back to the SP. After the loop, a status 4 or 3 result
 * makes it send the collector a message built from the response's interaction data. Two fixed
 * contexts, ctxREJECT (status 4) and failureCtx (status 3), are returned when the collector stops
 * supplying data or an exception is caught.
 */
package mellano.uamsimpl.client.login.interactive;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.login.interactive.InteractiveLoginService;
import mellano.uams.login.interactive.InteractiveDataCollector;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.RejectReason;

import java.util.Hashtable;
import java.util.Locale;

public class InteractiveLoginModule extends UamsAbstractModule {

    /**
     * Set by init and cleared by terminate. LoginService reads it on every call, so init must run
     * before the service is used.
     */
    protected InteractiveDataCollector dataCollector = null;

    /**
     * Looked up by the name under loginsp.service. logout and isValidTicket call it directly, so
     * both throw NullPointerException before init or after terminate.
     */
    protected UamsLoginSP loginSP = null;

    // Service created during class creation (before init called)
    protected UamsService service = createService();

    /**
     * Fixed once at init from the JVM default, so later changes to the default locale do not
     * change how reject messages are rendered.
     */
    protected Locale locale = null;

    /**
     * @see mellano.uams.module.UamsAbstractModule#introduce()
     */
    public UamsModuleDescriptor introduce() {
        return null;
    }

    /**
     * @see mellano.uams.module.UamsAbstractModule#init(mellano.uams.module.UamsModuleManagmentContext, mellano.uams.module.UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // A missing key raises UamsConfigurationException, while a name that the context cannot
        // resolve raises UamsOperationException.
        String collectorName = props.getString("login.datacollector.interactive.service", null);
        if (collectorName == null) {
            throw new UamsConfigurationException("not configured: login.datacollector.interactive.service");
        }

        // The cast throws ClassCastException out of init if the named service is not an
        // InteractiveDataCollector; the same holds for the login SP cast below.
        dataCollector = (InteractiveDataCollector)ctx.lookup(collectorName);
        if (dataCollector == null) {
            throw new UamsOperationException("DataCollector service not found: " + collectorName);
        }

        String loginSPName = props.getString("loginsp.service", null);
        if (loginSPName == null) {
            throw new UamsConfigurationException("not configured: loginsp.service");
        }

        loginSP = (UamsLoginSP)ctx.lookup(loginSPName);
        if (loginSP == null) {
            throw new UamsOperationException("LoginSP service not found: " + loginSPName);
        }

        locale = Locale.getDefault();
    }

    /**
     * @see mellano.uams.module.UamsAbstractModule#terminate()
     */
    public void terminate() throws UamsOperationException {
        // The service object stays in place after terminate. A later login hits a null reference
        // and ends in the catch with failureCtx.
        dataCollector = null;
        loginSP       = null;
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#getService()
     */
    public UamsService getService() {
        return service;
    }

    /**
     * @see mellano.uams.module.UamsAbstractModule#createService()
     */
    protected UamsService createService() {
        // Called from the field initializer of service, so it runs during construction while
        // dataCollector and loginSP are still null; LoginService may only dereference them inside
        // its methods.
        return new LoginService();
    }



    // special implementation of the UamsLoginContext to give the information Login Rejected

    static UamsLoginContext ctxREJECT = new UamsLoginContext() {
        public int getStatus() {
            return 4;
        }

        public int getAuthLevel() {
            return 0;
        }

        public long getUserStatus() {
            return 0;
        }

        public String getTicket() {
            return null;
        }

        public Hashtable getProfile() {
            return null;
        }

    }; /* end of ctxREJECT */


    /**
     * Service created durinng class creation (before init called)
     */
    protected class LoginService implements InteractiveLoginService {

        /* (non-Javadoc)
         * @see mellano.uams.login.interactive.InteractiveLoginService#login()
         */
        public UamsLoginContext login() {
            // Declared outside the try so the catch can tell whether an SP response already
            // exists.
            UamsLoginSPResponse resp = null;
            try {
                // get initial input data
                UamsLoginInputData input  = dataCollector.collectLoginData();
                if (input == null) {
                    // When no initial data is collected, nothing is attempted and null is
                    // returned. The overload that takes a context returns ctxREJECT in the same
                    // case.
                    return null;
                }

                // do initial login, then keep collecting data while interaction is required
                resp = loginSP.login(null, input);
                // Example: SP statuses 2, 2, then 4 mean three SP calls and two follow-up
                // collections. Each follow-up collection gets the whole SP response, and each
                // follow-up SP call gets the previous context.
                while (resp.getLoginCtx().getStatus() == 2) {
                    input = dataCollector.collectLoginData(resp);
                    if (input == null) {
                        return ctxREJECT;
                    }
                    resp = loginSP.login(resp.getLoginCtx(), input);
                }

                 if (resp.getLoginCtx().getStatus() == 4) {
                    // The casts expect a RejectReason for status 4 and a UamsException for status
                    // 3. Any other type throws ClassCastException, which the catch turns into
                    // failureCtx.
                    String errMsg= ((RejectReason)resp.getInteractionData()).getMessage(locale);
                    dataCollector.sendErrorMessage(errMsg);
                }

                else if (resp.getLoginCtx().getStatus() == 3) {
                    UamsException uex = (UamsException) resp.getInteractionData();
                    String errMsg = uex.toString();
                    dataCollector.sendErrorMessage(errMsg);
                }

                return resp.getLoginCtx();
            } catch (Exception e) {
                // Any exception ends here, including one from sendErrorMessage. The message goes
                // only to standard output; a login still continuing is logged out.
                String msg = UamsException.getNestedMessage("failed: ", e);
                System.out.println(msg);
                // Only a context still at status 2 has its ticket released. resp is null if the
                // exception came before the first SP call.
                if (resp != null && resp.getLoginCtx().getStatus() == 2)
                    loginSP.logout(resp.getLoginCtx().getTicket());

                return failureCtx;
            }
        } /* end of login */

        /* (non-Javadoc)
         * @see mellano.uams.login.interactive.InteractiveLoginService#login(mellano.uams.login.UamsLoginContext)
         */
        public UamsLoginContext login(UamsLoginContext inCtx) {
            // Works like login() except that the caller's context goes to both the first
            // collection and the first SP call. A null first input returns ctxREJECT instead of
            // null, and the catch does not log out a pending status 2 context.
            try {
                // get initial input data
                UamsLoginInputData input  = dataCollector.collectLoginData(inCtx);

                if (input == null) {
                    return ctxREJECT;
                }

                // do initial login, then keep collecting data while interaction is required
                UamsLoginSPResponse resp = loginSP.login(inCtx, input);
                while (resp.getLoginCtx().getStatus() == 2) {
                    input = dataCollector.collectLoginData(resp);
                    if (input == null) {
                        return ctxREJECT;
                    }
                    resp = loginSP.login(resp.getLoginCtx(), input);
                }

                if (resp.getLoginCtx().getStatus() == 4) {
                    String errMsg=((RejectReason)resp.getInteractionData()).getMessage(locale);
                    dataCollector.sendErrorMessage(errMsg);
                }

                else if (resp.getLoginCtx().getStatus() == 3) {
                    UamsException uex = (UamsException) resp.getInteractionData();
                    String errMsg = uex.toString();
                    dataCollector.sendErrorMessage(errMsg);
                }


                return resp.getLoginCtx();
            } catch (Exception e) {
                String msg = UamsException.getNestedMessage("failed: ", e);
                System.out.println(msg);

                return failureCtx;
            }

        } /* end of login */

        /* (non-Javadoc)
         * @see mellano.uams.login.interactive.InteractiveLoginService#logout(java.lang.String)
         */
        public boolean logout(String ticket) {
            // Delegates straight to the SP with no exception handling, so failures from the SP
            // reach the caller.
            return loginSP.logout(ticket);
        }

        /* (non-Javadoc)
         * @see mellano.uams.login.interactive.InteractiveLoginService#isValidTicket(java.lang.String)
         */
        public boolean isValidTicket(String ticket) {
            return loginSP.isValidTicket(ticket);
        }

    } /* end of class LoginService */


    /**
     * A shared static constant that every failing call returns, with no ticket and no profile.
     */
    protected static UamsLoginContext failureCtx = new UamsLoginContext() {

        public int getStatus() {
            return 3;
        }

        public int getAuthLevel() {
            return 0;
        }

        public long getUserStatus() {
            return 0;
        }

        public String getTicket() {
            return null;
        }

        public Hashtable getProfile() {
            return null;
        }

    }; /* end of failureCtx */


} /* end of class InteractiveLoginModule */
