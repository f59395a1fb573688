/*
 * Runs the second step of a two-step UAMS login under JAAS. It acts only when the first module
 * left status 2 in the shared state. It takes the stored login service, response, user, password
 * and target, then keeps sending the login context back with new input until the service stops
 * asking for interaction. Each round's input comes from createLoginInputData, which shows a
 * message and collects a new password twice until both entries match. The ticket it sets is what
 * the inherited commit, abort and logout work with.
 */
package mellano.uamsimpl.client.login.jaas;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.login.LoginException;

public class UamsJaas2StepLoginModuleImpl extends UamsJaasLoginModuleImpl {

    /**
     * Prompts for the two password callbacks; both entries must match before the new password is
     * sent.
     */
    public final static String NEW_PASSWORD_PROMPT     = "New password     : ";
    public final static String CONFIRM_PASSWORD_PROMPT = "Confirm password : ";

    /** Default constructor */
    public UamsJaas2StepLoginModuleImpl() {
        super();
    }
    public boolean login() throws LoginException {

        // The shared map is the one given to initialize, so entries the first-step module put
        // there are visible when both modules run in one login context.
        Integer state = (Integer) sharedState.get(LOGIN_STATE_KEY);
        // second step is only processed when the first module asked for interaction
        if (null == state || state.intValue() != 2) {
            // must return false !!!
            return false;
        }
        // These values were stored by the first-step login when it got status 2, and are reused to
        // build each follow-up input.
        loginSP   = (UamsLoginSP)     sharedState.get(LOGIN_SP_SERVICE_KEY);
        UamsLoginSPResponse response = (UamsLoginSPResponse) sharedState.get(LOGIN_SP_RESPONSE_KEY);
        user     = (String) sharedState.get(USER_KEY);
        password = (String) sharedState.get(PASSWORD_KEY);
        target   = (String) sharedState.get(TARGET_KEY);

        UamsLoginInputData i_data = null;
        try {
            // now prompt the user!
            localHost = InetAddress.getLocalHost().getHostName();
            i_data = createLoginInputData(response);
        } catch(Exception e) {
            throw new LoginException(e.getMessage());
        }

        // status 2: the login still requires interaction
        while(response.getLoginCtx().getStatus() == 2 &&
              i_data != null) {
            response = loginSP.login(response.getLoginCtx(), i_data);
            if (response.getLoginCtx().getStatus() == 2) {
                try {
                    i_data = createLoginInputData(response);
                } catch(UamsException e) {
                    throw new LoginException(e.getMessage());
                }
            }
        }
        // Storing the final response lets later modules in the same login context see the outcome.
        sharedState.put(LOGIN_SP_RESPONSE_KEY, response);
        int st = response.getLoginCtx().getStatus();
        // The ticket is taken whatever the final status; commit adds a principal only when it is
        // non-null.
        ticket = response.getLoginCtx().getTicket();

        return (st == 1);
    }


    /**
     * Builds the input for one round. It picks a message from the type of the interaction data, or
     * returns null for any other type, then asks the handler for the new password twice. The
     * result carries the user and the old password as the credential, 1L where the first step
     * passes 0L, and the new password under the new_credential key.
     */
    protected UamsLoginInputData createLoginInputData(UamsLoginSPResponse response)
        throws UamsException {

        Object interactionData = response.getInteractionData();
        String msg = null;

        if (interactionData instanceof CredExpiredRespAdditionalData) {
            msg = "Old cred expired and must be replaced.";
        }
        else if (interactionData instanceof CredChangeNotVerifiedAdditionalData) {
            msg = "Invalid new password value. Try another.";
        }
        else {                                     // Unknown reason
            return null;
        }

        Callback[] input = new Callback[3];
        input[0] = new TextOutputCallback(TextOutputCallback.INFORMATION, msg);

        // Now ask for the new password.
        PasswordCallback pc1 = new PasswordCallback(NEW_PASSWORD_PROMPT, false);
        PasswordCallback pc2 = new PasswordCallback(CONFIRM_PASSWORD_PROMPT, false);

        input[1] = pc1;
        input[2] = pc2;

        try{
            handler.handle(input);
        } catch (Exception e) {
            throw new UamsOperationException(e.getMessage());
        }

        boolean equal = java.util.Arrays.equals(pc1.getPassword(), pc2.getPassword());
        if (!equal) {
            // After a mismatch, the first callback tells the user the entries differed. The same
            // callback array is handled again, so both password callbacks are refilled.
            input[0] = new TextOutputCallback(TextOutputCallback.INFORMATION, "Different password values entered.");
        }

        // Repeats until the two entries match; a handler failure ends the loop with
        // UamsOperationException.
        while(!equal) {
            try{
                handler.handle(input);
                equal = java.util.Arrays.equals(pc1.getPassword(), pc2.getPassword());
            } catch (Exception e) {
                throw new UamsOperationException(e.getMessage());
            }
        }

        Hashtable props = new Hashtable();

        props.put("new_credential",
                  new UamsPasswordCredential(new String(pc1.getPassword())));

        return new LoginInputData(user,    new UamsPasswordCredential(password), target,
                                  1L, localHost, localHost, props);
    }
}
