/*
 * Logs a user in with a password, then starts the console admin session for the authenticated
 * identity. main reads the user, the password, an optional server URL and optional key=value
 * pairs, authenticates through the UAMS authentication service, and on success opens a manager
 * session under the returned ticket, runs CmdLoop until it stops, and closes the session. The
 * static user, password and url are shared with getInitialContext, which builds a JNDI context
 * from them.
 */
package mellano.uamsimpl.client.ejb.admin;

import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

public class OldAdmin {
    static final String USAGE =
            "Usage: java <package>.Admin user password [{url} [(key=value)*] ]";

    public final static String NEW_CREDENTIAL_KEY = "new_credential";
    public final static String TARGET_NAME_KEY = "target_name";
    public final static String REQ_FLAGS_KEY = "req_flags";
    public final static String REQ_TIME_KEY = "req_time";

    static String user = null;
    static String password = null;
    static String url = "t3://localhost:7001";

    public static void main(String[] args) {
        System.out.println(UamsSystem.getVersionString() + "\n");

        try {
            if (args.length < 2) {
                System.out.println(USAGE);
                return;
            }

            user = args[0];
            password = args[1];
            // A third argument replaces the default URL.
            if (args.length > 2 && args[2] != null) {
                url = args[2];
            }

            Hashtable in_data = null;

            // Default used unless a valid req_flags pair replaces it.
            long req_flags = 2L;
            long req_time = 0; // default
            String target_name = null;

            if (args.length > 3) {
                // extract any other parameters
                for (int i = 3; i < args.length; i++) {

                    int j = args[i].indexOf('=');
                    String key = "";
                    String val = "";
                    // j > 0 requires a non-empty key; an argument without '=' or starting with it
                    // leaves key empty and is ignored below. Example: req_time=30 sets req_time to
                    // 30, and color=red goes into in_data as a plain string.
                    if (j > 0 && j < args[i].length()) {
                        key = args[i].substring(0, j);
                        val = args[i].substring(j + 1, args[i].length());
                    }

                    if (key.equals(TARGET_NAME_KEY)) {
                        target_name = val;

                    } else if (key.equals(REQ_FLAGS_KEY))

                        try {
                            // Each of these else-if arms is a bare try/catch statement, so the
                            // following else binds to it; a bad number prints a warning and keeps
                            // the default.
                            req_flags = Long.parseLong(val);
                        } catch (NumberFormatException e) {
                            System.out
                                    .println("Warning: illegal req_flags. Use default.");
                        }

                    else if (key.equals(REQ_TIME_KEY))

                        try {
                            req_time = Long.parseLong(val);
                        } catch (NumberFormatException e) {
                            System.out
                                    .println("Warning: illegal req_time. Use default.");
                        }

                    else if (key.equals(NEW_CREDENTIAL_KEY)) {

                        // construct credentials structure
                        if (in_data == null)
                            in_data = new Hashtable();

                        // The new password is wrapped as a credential object rather than stored as
                        // text.
                        in_data.put(NEW_CREDENTIAL_KEY,
                                new UamsPasswordCredential(val));

                    } else if (!key.equals("")) {

                        // construct properties structure
                        if (in_data == null)
                            in_data = new Hashtable();

                        // Any other key becomes a string entry in in_data, the same table passed
                        // to authenticate; a repeated key keeps its last value.
                        in_data.put(key, val);
                    }
                } // end for

            } //end if

            // Authenticate user and ask for ticket

            UamsAuthenticationService as = UamsAuthentication
                    .getAuthenticationService(null);

            UamsAuthenticationContext ac = as.authenticate(
                    null,
                    user,
                    new UamsPasswordCredential(password),
                    target_name,
                    req_flags,
                    req_time,
                    in_data);

            int status = ac.getStatus();
            Object data = ac.getOutData();

            // Only status 1 counts as success; any other code is printed, and the exception's
            // message is shown only when client.authentication.verbose is true.
            if (status != 1) {
                System.out.println("Authentication failed.\n Code: " + status
                        + "\n\n");
                if (data instanceof UamsException) {
                    if (Boolean.valueOf(
                            UamsSystem
                                    .getProperty("client.authentication.verbose",
                                            "false")).booleanValue()) {
                        System.out.println(((UamsException) data).getMessage());
                    }
                }
            } else {

                System.setProperty("weblogic.server.url", url);

                // From here on, user holds the ticket, not the login name; the session principal
                // and any later getInitialContext call both use it.
                user = ac.getTicket(); // put ticket as authentication info

                if (Boolean.valueOf(
                        UamsSystem
                                .getProperty("client.authentication.verbose",
                                        "false")).booleanValue()) {
                    System.out.println("::verbose::> Ticket: " + user
                            + " ::: \n\n");
                }

                UamsManager um = UamsSystem.getUamsManager();
                Object session = um.openUamsSession(new UamsPrincipalImpl(user));

                CmdLoop cmd = new CmdLoop(session, um);
                cmd.loop(); // start CLI session

                // Runs after loop returns, which happens on quit or at end of input.
                um.closeUamsSession(session);
            }

        } catch (UamsException e) {
            System.out.println("Exception: " + e);
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("Exception: " + e);
            e.printStackTrace();
        }
    } // end main

    public static Context getInitialContext() throws Exception {
        Properties p = new Properties();

        p.put(Context.INITIAL_CONTEXT_FACTORY,
                "weblogic.jndi.TengahInitialContextFactory");
        p.put(Context.PROVIDER_URL, url);
        // Principal and credentials are set only when user is non-null; a null password is sent as
        // an empty string and also stored back into the static field.
        if (user != null) {
            p.put(Context.SECURITY_PRINCIPAL, user);

            if (password == null) {
                password = "";
            }

            p.put(Context.SECURITY_CREDENTIALS, password);
        }
        Context ctx = new InitialContext(p);
        return ctx;
    }
}
