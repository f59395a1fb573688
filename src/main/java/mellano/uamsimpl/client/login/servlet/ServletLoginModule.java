/*
 * Builds a servlet login service out of four services that init looks up by configured name: a
 * system-properties reader, an interactive data collector, a login SP and a marker. In
 * SLoginService.login, input is collected from the request, passed to loginSP.login, and then
 * handled by the status of the returned context. On success the ticket goes to the marker. For the
 * other statuses, interaction data or localized failure and reject messages are put into the
 * context's profile. Ticket checks and logout also go through the marker and then loginSP. init
 * must run before any service call, because SLoginService reads the module's fields that init
 * fills.
 */
package mellano.uamsimpl.client.login.servlet;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.login.servlet.ServletLoginService;
import mellano.uams.login.servlet.UamsDataCollector;
import mellano.uams.login.servlet.UamsMarker;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.FailureReason;
import mellano.uamsimpl.shared.login.RejectReason;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class ServletLoginModule extends UamsAbstractModule {

    /**
     * Config property whose value is the lookup name of the login SP service; init throws if it is
     * absent or the lookup yields null.
     */
    public static final String PN_LOGINSP_SERVICE = "servlet.loginsp.service";

    /**
     * Profile key under which login stores interaction data when the status is 2 (continue), so
     * the caller can drive the next step.
     */
    public static final String INTERACT_DATA_KEY = "interactData";
    /**
     * Config property whose value is the lookup name of the system-properties reader, which init
     * uses only to read the locale.
     */
    protected String PN_UAMS_PROPS_READER = "servlet.datacollector.syspropsreader";

    protected UamsDataCollector dataCollector = null;
    protected UamsMarker marker = null;
    protected UamsLoginSP loginSP = null;
    protected UamsSystemPropertiesReader propsReaderService = null;
    /**
     * Stays the JVM default unless init finds both servlet.locale.language and
     * servlet.locale.country; login uses it to localize failure and reject messages.
     */
    protected Locale locale = Locale.getDefault();


    // context returned whenever the login cannot be completed (status 3 = failed)
    protected static final UamsLoginContext failureCtx = new UamsLoginContext() {
        // Status 3 matches the failed case in login's switch. Ticket and profile are null, so a
        // caller receiving this shared context has no profile to read messages from or store into.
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

        public java.util.Hashtable getProfile() {
            return null;
        }
    };

    /**
     * Created during construction, before init runs, so getService returns it from the start; its
     * methods still depend on dataCollector, marker and loginSP being set by init.
     */
    protected UamsService loginSService = createService();

    /**
     * Called from the field initializer above, so a subclass override runs while the object is
     * still being constructed.
     */
    protected UamsService createService() {
        return new SLoginService();
    }

    public UamsModuleDescriptor introduce() {
        return null;
    }

    /**
     * Resolves the four services in a fixed order. A missing property name throws
     * UamsConfigurationException, except for the login SP, which throws UamsOperationException. A
     * failed lookup always throws UamsOperationException, so a partly configured module never
     * finishes init.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        // get servlet properties reader service
        String propsReaderName = props.getString(PN_UAMS_PROPS_READER, null);
        if (propsReaderName == null)
            throw new UamsConfigurationException("not configured: "
                    + PN_UAMS_PROPS_READER);
        propsReaderService = (UamsSystemPropertiesReader) ctx.lookup(propsReaderName);
        if (propsReaderService == null)
            throw new UamsOperationException(
                    "PropsReaderService service not found: " + propsReaderName);

        // get data collector service
        String collectorName = props.getString("servlet.login.datacollector.interactive.service", null);

        if (collectorName == null)
            throw new UamsConfigurationException("not configured: "
                    + "servlet.login.datacollector.interactive.service");

        dataCollector = (UamsDataCollector) ctx.lookup(collectorName);
        if (dataCollector == null)
            throw new UamsOperationException(
                    "DataCollector service not found: " + collectorName);


        // get login service module
        String loginSPName = props.getString(PN_LOGINSP_SERVICE, null);

        if (loginSPName == null)
            throw new UamsOperationException("not configured: " + PN_LOGINSP_SERVICE);

        loginSP = (UamsLoginSP) ctx.lookup(loginSPName);
        if (loginSP == null)
            throw new UamsOperationException("LoginSP service not found: " + loginSPName);


        // get marker service
        String markerName = props.getString("servlet.login.marker.service", null);

        if (markerName == null)
            throw new UamsConfigurationException("not configured: "
                    + "servlet.login.marker.service");

        marker = (UamsMarker) ctx.lookup(markerName);
        if (marker == null)
            throw new UamsOperationException(
                    "Marker service not found: " + markerName);

        //setting default locale
        String language = propsReaderService.getString(null, "servlet.locale.language", null);
        String country = propsReaderService.getString(null, "servlet.locale.country", null);
        // Both parts are required: for example, language "de" with no country set keeps the
        // default locale instead of building a language-only one.
        if (language != null && country != null) {
            locale = new Locale(language, country);
        }
    }

    /**
     * Only dataCollector, loginSP and the service are cleared; after this getService returns null,
     * while marker, propsReaderService and locale keep their values.
     */
    public void terminate() throws UamsOperationException {
        dataCollector = null;
        loginSP = null;
        loginSService = null;
    }


    public UamsService getService() {
        return loginSService;
    }

    /**
     * Inner class, so every call reads the enclosing module's current dataCollector, marker,
     * loginSP and locale.
     */
    protected class SLoginService implements ServletLoginService, UamsService {

        public SLoginService() {
        }

        /**
         * A request with no ticket is reported invalid without asking the login SP; otherwise the
         * SP alone decides.
         */
        public boolean isValidTicket(ServletRequest request, ServletResponse response) throws UamsOperationException {
            String ticket = marker.getTicket(request);
            if (ticket == null) {
                return false;
            }
            return loginSP.isValidTicket(ticket);
        }

        /**
         * Starts a fresh login with no prior context.
         */
        public UamsLoginContext login(ServletRequest rq, ServletResponse rs) {
            return login(null, rq, rs);
        }

        /**
         * Passing the context from an earlier status-2 result continues a multi-step login: it
         * goes both to the collector and to loginSP.login. Returns the SP's context, or failureCtx
         * when input can't be collected or the result can't be recorded.
         */
        public UamsLoginContext login(UamsLoginContext ctx, ServletRequest request, ServletResponse response) {
            UamsLoginInputData input = null;
            String failureMessage;
            RejectReason interactionData;
            String rejectMessage;

            // try to collect the user input data for the login
            try {
                // A null context selects the collector's two-argument overload;
                // SimpleDataCollector's version ignores the context either way.
                if (ctx == null)
                    input = dataCollector.collectLoginData(request, response);
                else
                    input = dataCollector.collectLoginData(ctx, request, response);
            } catch (UamsOperationException uoe) {
                // The collector's exception is logged and swallowed, so callers see only a failed
                // status and never the exception.
                DebugLog.log("UAMS Servlet Login Service", uoe);
                return failureCtx;
            }

            // check if we got an invalid input data from the user
            if (input == null) {
                DebugLog.log(
                        UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, "Login Input Data is null");
                return failureCtx;
            }

            // try to login
            UamsLoginSPResponse resp = loginSP.login(ctx, input);
            // From here on ctx is the SP's context, not the one passed in; the switch and the
            // final return both use it.
            ctx = resp.getLoginCtx();

            Object interData = null;
            Hashtable profile = null;

            // check the login status: 1 = succeeded, 2 = continue, 3 = failed, 4 = rejected
            switch (ctx.getStatus()) {
                // Success: the ticket is handed to the marker to attach to the response; with
                // SimpleMarker this writes nothing.
                case 1:
                    // success - set ticket
                    String ticket = resp.getLoginCtx().getTicket();
                    marker.setTicket(response, ticket);
                    break;
                // Continue needed: the interaction data must be non-null and the context must have
                // a profile to carry it, otherwise the shared failure context is returned instead.
                case 2:
                    // take interaction data
                    interData = resp.getInteractionData();
                    if (interData == null) {
                        DebugLog.log("N/A", this, "login",
                                "Error: Null interaction data for continue needed login status.");
                        return failureCtx;
                    }
                    Hashtable h = ctx.getProfile();
                    if (h == null) {
                        DebugLog.log("N/A", this, "login",
                                "Error: Null profile for continue needed login status.");
                        return failureCtx;
                    }
                    // Replaces any interaction data left in the profile by an earlier step.
                    h.put(INTERACT_DATA_KEY, interData);
                    break;

                // Failed: the real context is returned with status 3, unlike failureCtx, so the
                // caller can read the localized message from the profile under
                // "FailureErrorMessage".
                case 3:
                    //take failure reason
                    FailureReason failureReason = (FailureReason) resp.getInteractionData();
                    failureMessage = failureReason.getMessage(locale);
                    profile = ctx.getProfile();
                    if (profile == null) {
                        DebugLog.log("N/A", this, "login",
                                "Error: Null profile for failure login status.");
                        return failureCtx;
                    }
                    profile.put("FailureErrorMessage", failureMessage);
                    break;

                // Rejected: the localized message and whether the rejection is fatal go into the
                // profile, so the caller can decide whether to offer another attempt.
                case 4:
                    //take reject reason
                    interactionData = (RejectReason) resp.getInteractionData();
                    rejectMessage = interactionData.getMessage(locale);
                    profile = ctx.getProfile();
                    if (profile == null) {
                        DebugLog.log("N/A", this, "login",
                                "Error: Null profile for rejected login status.");
                        return failureCtx;
                    }
                    profile.put("RejectErrorMessage", rejectMessage);
                    profile.put("IsFatal", new Boolean(interactionData.isFatal()));
                    break;
                // Any status other than 1 to 4 is collapsed into the shared failure context.
                default:
                    // illegal state
                    DebugLog.log("N/A", this, "login",
                            "Error: Illegal login status.");

                    return failureCtx;
            }

            // return the login context
            return ctx;
        }

        /**
         * Delegates with a null request; the three-argument form never reads the request.
         */
        public boolean logout(ServletResponse response, String ticket) {
            return logout(null, response, ticket);
        }


        /**
         * The marker removes the ticket from the response first; the return value comes only from
         * the login SP's logout.
         */
        public boolean logout(ServletRequest request, ServletResponse response, String ticket) {
            marker.removeTicket(response, ticket);
            return loginSP.logout(ticket);
        }


        public String getTicket(ServletRequest request) {
            return marker.getTicket(request);
        }
    }
}
