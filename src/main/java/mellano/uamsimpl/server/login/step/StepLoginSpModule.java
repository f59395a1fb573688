/*
 * Wraps the shared step-based login service so that each login is tagged with this module's name
 * and tickets are checked through a ticket helper service looked up at initialisation. init must
 * run before any service call, because the inner service classes read the outer module's helper
 * and secret on every call. createService always returns the tracing subclass: its methods log
 * entry and exit data at trace level, then delegate to StepLoginSP, which in turn delegates to the
 * abstract parent. terminate drops the helper reference.
 */
package mellano.uamsimpl.server.login.step;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUserImpl;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.step.AbstractStepLoginSPModule;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

public class StepLoginSpModule extends  AbstractStepLoginSPModule
{
    /**
     * Property key whose value is the name of the ticket helper service; init resolves that name
     * through the management context.
     */
    public static final String PN_TICKET_HELPER = "ticket.helper";

    /** Ticket helper to be used during the model's sp services to operate tickets. */
    protected UamsTicketHelper ticketHelper = null;


    /**
     * Parent initialisation runs first, then the helper is required: a missing property or a
     * failed lookup stops initialisation with a UamsConfigurationException, so a module that
     * initialised successfully holds a non-null helper.
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
    {
        super.init(ctx, props);

        // ticket helper
        String temp = props.getString(PN_TICKET_HELPER, null);
        if (temp == null) {
            throw new UamsConfigurationException("Ticket helper service " + temp + " not configured.");
        }
        // The looked-up service is cast directly, so a service of another type under the
        // configured name fails here with a ClassCastException rather than with the configuration
        // error below.
        ticketHelper =(UamsTicketHelper)ctx.lookup(temp);
        if (ticketHelper == null) {
            throw new UamsConfigurationException("Ticket helper service " + temp + " was not found." );
        }
    }


    /**
     * Parent shutdown runs first, then the helper reference is cleared; ticket checks need init to
     * run again after this.
     */
    public void terminate() throws UamsOperationException{
        super.terminate();
        ticketHelper = null;
    }


    /**
     * The tracing subclass is handed out, so every call passes through the trace wrappers, which
     * only write output when trace logging is enabled.
     */
    protected UamsService createService() throws UamsOperationException
    {
        return new TraceStepLoginSP();
    }


    /**
     * Base service: checks tickets through the configured helper and records the module name in
     * the login input before handing over to the shared login flow.
     */
    protected class StepLoginSP extends AbstractStepLoginSP
    {
        protected StepLoginSP(){
        }

        /**
         * Checks the ticket against the module's secret. Any UamsException from the helper is
         * reported as an invalid ticket instead of being passed on.
         */
        public boolean isValidTicket(String ticket)
        {
            try {
                return ticketHelper.isValid(StepLoginSpModule.this.m_secret, ticket);
            }
            catch (UamsException _ex) {
                return false;
            }
        }

        public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data)
        {
            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "LoginSP module name: "+StepLoginSpModule.this.getName());
            // The name is recorded only when both the input data and its in-data map exist; if
            // either is missing, the login goes ahead without the tag.
            if(data != null && data.getIndata() != null)
            {
                data.getIndata().put("loginsp.name", StepLoginSpModule.this.getName());
            }

            return super.login(ctx, data);
        }
    }


    /**
     * Tracing layer: each method logs its parameters on entry and its result on exit around the
     * base behaviour, and returns the same result it received.
     */
    protected class TraceStepLoginSP extends StepLoginSP
    {
        protected TraceStepLoginSP(){
        }



        public boolean isValidTicket(String ticket)
        {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                // A Hashtable does not accept null values, so the literal "null" is put in their
                // place throughout these parameter maps.
                params.put("ticket", (ticket == null) ? "null" : ticket);
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }

            boolean returnObject = super.isValidTicket(ticket);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }

            return returnObject;
        }


        public UamsLoginSPResponse login(UamsLoginContext ctx, UamsLoginInputData data)
        {
            // The entry log is written before StepLoginSP.login adds loginsp.name, so that key
            // never appears in this map.
            if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ctx", (ctx == null) ? "null" : ctx);
                params.put("username", (data.getName() == null) ? "null" : data.getName());
                params.put("credentials", (data.getCredential() == null) ? "null" : data.getCredential().getClass().getName());
                params.put("requestedFlags", requestedFlagsToString(data.getRequestedFlags()));
                params.put("clientHost", (data.getClientHost() == null) ? "null" : data.getClientHost());
                params.put("accessHost", (data.getAccessPointHost() == null) ? "null" : data.getAccessPointHost());
                // In-data entries are copied after the fixed keys, so an in-data key that matches
                // one of them, such as username, replaces that value in the logged map.
                if (data.getIndata() != null) params.putAll(data.getIndata());
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }

            UamsLoginSPResponse returnObject = super.login(ctx, data);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                UamsLoginContext returnCtx = returnObject.getLoginCtx();
                params.put("status", Integer.toString(returnCtx.getStatus()));
                params.put("user_status", UamsUserImpl.userFlagsToString(returnCtx.getUserStatus()));
                params.put("ticket", (returnCtx.getTicket() == null) ? "null" : returnCtx.getTicket() );
                params.put("auth_level", Integer.toString(returnCtx.getAuthLevel()));
                params.put("profile", (returnCtx.getProfile() == null) ? "null" : returnCtx.getProfile() );
                params.put("interaction_data", (returnObject.getInteractionData() == null) ? "null" : returnObject.getInteractionData() );
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);

                // When the interaction data is an exception, it is logged again on its own as well
                // as appearing in the exit map.
                if (returnObject.getInteractionData() instanceof Exception)
                    DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, (Exception) returnObject.getInteractionData());
            }

            return returnObject;
        }


        /**
         * Turns requested-flag bits into labels, each followed by a space. For example, flags 5
         * (bits 1 and 4) give "SET_CREDENTIALS IMPERSONATE " and 0 gives an empty string; bits
         * other than 1, 2, 4 and 8 are not shown.
         */
        private String requestedFlagsToString(long requestedFlags)
        {
            StringBuffer sb = new StringBuffer();

            if ((requestedFlags & 1L) != 0)
                sb.append("SET_CREDENTIALS ");
            if ((requestedFlags & 4L) != 0)
                sb.append("IMPERSONATE ");
            if ((requestedFlags & 8L) != 0)
                sb.append("TICKET_VERIFY ");
            if ((requestedFlags & 2L) != 0)
                sb.append("GET_PROFILE_INFO ");

            return sb.toString();
        }


        /**
         * Logout is passed to the inherited implementation unchanged, with the same entry and exit
         * tracing as the other methods.
         */
        public boolean logout(String ticket)
        {
            if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("ticket", (ticket == null) ? "null" : ticket);
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
            }

            boolean returnObject = super.logout(ticket);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", new Boolean(returnObject));
                DebugLog.log(UamsLog.S_UAMS_TRACE, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
            }

            return returnObject;
        }


    }
}
