/*
 * Implements the first step of a UAMS login as a JAAS LoginModule. login asks the callback handler
 * for user, password and target, sends them to the UamsLoginSP service and maps the returned
 * status. On status 1 it keeps the ticket, and commit then adds a principal for it to the subject.
 * On status 2 it copies the service, response and entered values into the shared state for a
 * second-step module and returns false. abort and logout hand the ticket to the service's logout.
 * initialize must run first, because login, commit and abort use the handler, subject or shared
 * state it stores.
 */
package mellano.uamsimpl.client.login.jaas;

import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsSystem;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.login.jaas.TargetInputCallback;

import java.net.InetAddress;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

public class UamsJaasLoginModuleImpl implements LoginModule {


    /**
     * Keys for the shared-state map; the second-step module reads the same keys, so both sides
     * must agree on them.
     */
    public static final String LOGIN_STATE_KEY = "login.state";
    public static final String LOGIN_SP_SERVICE_KEY = "loginsp.service";
    public static final String LOGIN_SP_RESPONSE_KEY = "loginsp.response";
    public static final String USER_KEY = "user";
    public static final String PASSWORD_KEY = "password";
    public static final String TARGET_KEY = "target";
    public static final String URL_KEY = "url";

    public final static String USER_PROMPT = "User     : ";
    public final static String PWD_PROMPT  = "Password : ";
    public final static String TARGET_PROMPT  = "Target   : ";

    /**
     * Set only by a login that ends with status 1, here or in the second-step module. While it is
     * null, commit and abort do nothing and return false.
     */
    protected String ticket = null;
    protected UamsLoginSP loginSP = null;

    protected String user;
    protected String password;
    protected String target;

    protected CallbackHandler handler = null;
    protected Subject subject = null;
    protected String localHost = null;
    protected Map sharedState = null;
    protected Map options = null;

    /** Default constructor */
    public UamsJaasLoginModuleImpl() {
        super();
    }

    /**
     * Undoes a login that produced a ticket. It removes the principal if commit had added it, logs
     * the ticket out at the service, and clears it so a later call returns false.
     */
    public boolean abort() throws LoginException {

        if (ticket == null) {
            return false;
        }
        Set princs = subject.getPrincipals();
        UamsPrincipalImpl principal = new UamsPrincipalImpl(ticket);

        if(princs.contains(principal)) {
            princs.remove(principal);
        }
        loginSP.logout(ticket);
        ticket = null;
        return true;
    }

    /**
     * Returning false without a ticket tells the login context to ignore this module. The contains
     * check keeps a repeated commit from adding the principal twice.
     */
    public boolean commit() throws LoginException {

        if (ticket == null) {
            return false;
        }
        Set princs = subject.getPrincipals();
        UamsPrincipalImpl principal = new UamsPrincipalImpl(ticket);

        if(!princs.contains(principal)) {
            princs.add(principal);
        }
        return true;
    }

    public void initialize(Subject subject, CallbackHandler callbackHandler,
                           Map sharedState, Map options) {

        this.handler     = callbackHandler;
        this.subject     = subject;
        this.sharedState = sharedState;
        this.options     = options;
    }

    public boolean login() throws LoginException {
        try {

            loginSP = (UamsLoginSP) UamsSystem.getService(null, "UamsLoginSP");

            Callback[] input = new Callback[3];

            // ask for user id, password
            NameCallback nc = new NameCallback(UamsJaasLoginModuleImpl.USER_PROMPT);
            PasswordCallback pc = new PasswordCallback(UamsJaasLoginModuleImpl.PWD_PROMPT, false);

            // ask for target
            TargetInputCallback tc = new TargetInputCallback(UamsJaasLoginModuleImpl.TARGET_PROMPT);

            input[0] = nc;
            input[1] = pc;
            input[2] = tc;

            if(handler != null) {
                handler.handle(input);
            }

            localHost = InetAddress.getLocalHost().getHostName();

            user     = nc.getName();
            password = new String(pc.getPassword());
            target   = tc.getTarget();

            UamsLoginInputData i_data =
                new LoginInputData(user, new UamsPasswordCredential(password), target,
                                   0L, localHost, localHost, null);
            // A null login context starts a new login; the second-step module passes the returned
            // context back instead.
            UamsLoginSPResponse res = loginSP.login(null, i_data);
            UamsLoginContext lc = res.getLoginCtx();

            int status = lc.getStatus();
            // Status 1 keeps the ticket for commit. Statuses 3 and 4 fail this module without
            // touching the shared state, so the second step stays inactive. Any other value is an
            // error.
            switch (status) {
              case 1 : {
                  ticket = lc.getTicket();
                  return true;
              }
              case 2 : {
                  // keep the login state for the second step module
                  sharedState.put(LOGIN_STATE_KEY, new Integer(2));
                  sharedState.put(LOGIN_SP_SERVICE_KEY, loginSP);
                  sharedState.put(LOGIN_SP_RESPONSE_KEY, res);
                  sharedState.put(USER_KEY, user);
                  sharedState.put(PASSWORD_KEY, password);
                  sharedState.put(TARGET_KEY, target);
                  // Returning false makes the login context ignore this module and leaves the
                  // outcome to the second step.
                  return false;
              }
              case 3 : {
                  return false;
              }
              case 4 : {
                  return false;
              }
              default : {
                  throw new LoginException("Invalid UAMS login status - " + status);
              }
            }
        }
        catch(Exception e) {
            // Every exception, including the LoginException for an unknown status, is rewrapped
            // with only its message.
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * Always returns true. If there is a ticket it is logged out at the service, but the ticket
     * stays set and the subject's principal is left in place.
     */
    public boolean logout() throws LoginException {

        if (ticket != null) {
            loginSP.logout(ticket);
        }
        return true;
    }
}
