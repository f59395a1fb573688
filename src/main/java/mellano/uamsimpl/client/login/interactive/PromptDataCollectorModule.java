/*
 * Collects login data from the system console. Each prompt blocks on a line read from standard
 * input, and the answers are packed into LoginInputData with the local and access host names. init
 * turns the configured credential lifetime from days into milliseconds, resolves the host names
 * and parses "name:value" entries into inData. PromptCollector reads these fields on each call, so
 * init must run first. For a follow-up round the collector checks the type of the SP response's
 * interaction data and picks a prompt set: a password change, an environment choice, or a list of
 * named additional parameters.
 */
package mellano.uamsimpl.client.login.interactive;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.login.interactive.InteractiveDataCollector;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.shared.login.CredChangeNotVerifiedAdditionalData;
import mellano.uamsimpl.shared.login.CredExpiredRespAdditionalData;
import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;
import mellano.uamsimpl.shared.login.UamsAdditionalLoginData;
import mellano.uamsimpl.shared.login.UamsAdditionalLoginParameter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Locale;

/** Prompt service is blocking synch system data collector service.
 *  System input interaction is not related with LoginSP service.
 *  All input data collected from system console.
 */
public class PromptDataCollectorModule extends UamsAbstractModule {

    /** properties names.
     */
    public static final String PN_NEW_CREDENTIALS_EXPIRATION  = "new.credential.expiration";

    /** default value.
     */
    protected int DEFAULT_NEW_CREDENTIALS_EXPIRATION  = 30; // 30 days

    /**
     * Names a string-array property whose entries have the form "name:value". init copies them
     * into inData.
     */
    public static final String PN_IN_DATA_PROPS  = "indata.props";

    /**
     * Sent as the extra data of every initial login. When it holds a "Locale" entry, that value
     * picks the locale for additional-data messages and parameters.
     */
    protected Hashtable inData = null;

    /** The name of the property that describes the localhost name.
     * This allow manual over-ride in case a bad topology exists
     * In config file the name should be, for example:
     * access.host : host.example
     */
    public static final String PN_ACCESS_HOST  = "access.host";

    /** new credential expiration period.
     */
    protected long credExpiration;

    /** hosts information
     */
    protected String localHost;
    /**
     * Taken from access.host, or set to localHost when that property is absent.
     */
    protected String accessHost;

    // Service created during class creation (before init called)
    protected UamsService service = createService();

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
        int days = props.getInt(PN_NEW_CREDENTIALS_EXPIRATION, DEFAULT_NEW_CREDENTIALS_EXPIRATION);

        // With the default 30 days this gives 30 * 86400000 = 2592000000 ms. The long literal
        // keeps the multiplication in long arithmetic, so large day counts do not overflow int.
        credExpiration = 86400000L * days; // convert days to milliseconds

        try {
            // If the local host name cannot be resolved, init stops with UamsOperationException
            // and later fields stay unset.
            localHost = InetAddress.getLocalHost().getHostName();
        } catch(Exception ex) {
            String msg = UamsException.getNestedMessage("Failed to obtain host name: ", ex);
            System.out.println(msg);
            throw new UamsOperationException(msg);
        }

        accessHost = props.getString(PN_ACCESS_HOST, null);
        if (accessHost == null) {
            accessHost = localHost; // by default access host is the same as the local host
        }

        // Replaced with an empty table before parsing, so a missing indata.props leaves it empty
        // rather than null.
        inData  = new Hashtable();
        String[] properties = props.getStringArray(PN_IN_DATA_PROPS, null);

        if (properties == null) {
            return;
        }

        String porp_name = null;
        String prop_val = null;
        for (int i=0;i<properties.length;i++) {
            int j = properties[i].indexOf(":");
            // Splits at the first colon, so the value may itself contain colons. For example,
            // "Locale : fr" gives the name "Locale" and the value "fr". An entry with no colon
            // aborts init, a trailing colon stores an empty value, and a repeated name keeps its
            // last value.
            if ((j == -1) || (j>=properties[i].length())) {
                throw new UamsConfigurationException("Invalid configuration: " + properties[i]);
            }
            porp_name = properties[i].substring(0,j).trim();
            prop_val = properties[i].substring(j+1,properties[i].length()).trim();
            inData.put(porp_name, prop_val);
        }
    }

    /**
     * @see mellano.uams.module.UamsAbstractModule#terminate()
     */
    public void terminate() throws UamsOperationException {
    }

    /* (non-Javadoc)
     * @see mellano.uams.module.UamsAbstractModule#getService()
     */
    public UamsService getService() {
        return service;
    }

    /**
     * @see mellano.uams.module.UamsAbstractModule#createService()
     *
     * Will be implemented in child class
     */
    protected UamsService createService() {
        // Runs from the service field initializer during construction, before init. A subclass
        // that overrides it gets its own collector in the same way.
        return new PromptCollector();
    }

    /** System console service is a default throw-away service that
     * do not support any application specific interaction tricks, like predefined responses
     * or session specific screening.
     * All input data received from system console.
     */
    protected class PromptCollector implements InteractiveDataCollector {

        /** base input stream.
         */
        protected BufferedReader lineReader;

        /** Initiate instance.
         */
        public PromptCollector() {
            // Each collector wraps standard input in its own buffered reader, and every prompt
            // reads from that reader.
            lineReader = new BufferedReader(new InputStreamReader(System.in));
        }

        /** @override
         */
        public UamsLoginInputData collectLoginData() throws UamsOperationException {
            try {
                String name = askQuestion("User name", true);
                String password = askQuestion("Password", true);
                UamsCredential credential = new UamsPasswordCredential(password);
                String target = askQuestion("Target", false);
                // Flags are 0, and target is null when the optional answer is left blank; inData
                // travels as the extra data.
                return new LoginInputData(name, credential, target, 0, localHost, accessHost, inData);
            } catch (Exception e) {
                String msg = UamsException.getNestedMessage("failed: ", e);
                System.out.println(msg);
                throw new UamsOperationException(msg);
            }

        } /* end of collectLoginData */

        /**
         * Lists the interaction data types that collectLoginData(response) can handle. Any other
         * type, including null, returns false.
         */
        protected boolean checkKnownResponseTypes(UamsLoginSPResponse response){
                Object interactionData = response.getInteractionData();

                return (interactionData instanceof CredExpiredRespAdditionalData) ||
                                     (interactionData instanceof CredChangeNotVerifiedAdditionalData) ||
                                     (interactionData instanceof EnvironmentAdditionalData) ||
                                    (interactionData instanceof UamsAdditionalLoginData);
        }

        /** @override
         */
        public UamsLoginInputData collectLoginData(UamsLoginSPResponse response) throws UamsOperationException {
            try {
                Object interactionData = response.getInteractionData();

                // Unknown types are rejected here, before any message is printed.
                if (!checkKnownResponseTypes(response)) {
                       throw new UamsOperationException("unknown response");
                }
                if (interactionData instanceof CredExpiredRespAdditionalData) {
                   System.out.println("Old cred expired and must be replaced.");
                  }
                else if (interactionData instanceof CredChangeNotVerifiedAdditionalData) {
                   System.out.println("Invalid new password value. Try another.");
                  }
                else if (interactionData instanceof EnvironmentAdditionalData) {
                  System.out.println("Login environment should be chosen.");
                 }
                 else if (interactionData instanceof UamsAdditionalLoginData) {
                      // The "Locale" value is passed to the single-argument Locale constructor, so
                      // it is read as a language code.
                      if(inData.containsKey("Locale")){
                               System.out.println( ((UamsAdditionalLoginData)interactionData).getMessage(new Locale((String)inData.get("Locale"))) );
                      }
                      else{
                              System.out.println( ((UamsAdditionalLoginData)interactionData).getMessage(Locale.getDefault()) );
                      }
                }
                else return null;

                // The second dispatch on the same types picks the prompt set after the message is
                // printed. Both password-related types lead to the same password-change prompts.
                if ((interactionData instanceof CredExpiredRespAdditionalData) ||
                     (interactionData instanceof CredChangeNotVerifiedAdditionalData) ) {
                           return collectNewPwdData();
                }

                if (interactionData instanceof EnvironmentAdditionalData){
                        return collectEnvData((EnvironmentAdditionalData)interactionData);
                }

                if (interactionData instanceof UamsAdditionalLoginData){
                        return collectUamsAdditionalLoginData((UamsAdditionalLoginData)interactionData);
                }

            } catch(UamsOperationException e){
                // Rethrown as it is, so it is not wrapped again with a second "failed: " prefix.
                throw e;
            } catch (Exception e) {
                String msg = UamsException.getNestedMessage("failed: ", e);
                System.out.println(msg);
                throw new UamsOperationException(msg);
            }

            return null;
        }  /* end of collectLoginData */

        private UamsLoginInputData collectUamsAdditionalLoginData(UamsAdditionalLoginData d) throws Exception{
            UamsAdditionalLoginParameter[] parameters;
            if(inData.containsKey("Locale")){
                parameters=d.getParameters(new Locale((String)inData.get("Locale")));
            }
            else{
                parameters=d.getParameters(Locale.getDefault());
            }
            String parameter = "";
            Hashtable h = new Hashtable(1);
            // The prompt shows each parameter's display name, but the answer is stored under
            // getNameId. If two parameters share an id, the later answer wins.
            for(int i=0;i<parameters.length;i++){
                String parameterName=parameters[i].getName();
                // When options exist, they are printed with their indices so the user can answer
                // with a number.
                if(parameters[i].getOptions() != null){
                    //Ask user to select parameter from pull down menu
                    String[] options=parameters[i].getOptions();
                    for (int j = 0; j < options.length; j++) {
                        System.out.println("\t" + j + ") " + options[j]);
                    }

                    try {
                        parameter = askQuestion("Select " + parameterName, true, options);
                    } catch (Exception ex) {
                            String msg = UamsException.getNestedMessage("failed: ", ex);
                            System.out.println(msg);
                            throw new UamsOperationException(msg);
                    }
                }
                else{
                    parameter = askQuestion(parameterName, true);
                }
                h.put(parameters[i].getNameId(),parameter);
            }
            // Only the parameter answers are sent; name, credential and target are null.
            return new LoginInputData(null, null, null, 0,
                                       localHost, accessHost, h);
        }

        /** @override
         */
        public UamsLoginInputData collectLoginData(UamsLoginContext context) throws UamsOperationException {
            // The context is ignored, and a full new set of initial data is requested.
            return collectLoginData();
        } /* end of collectLoginData */

        /** @override
         */
        public void sendErrorMessage(String message) throws UamsOperationException {
            // Only prints to standard output and never throws.
            System.out.println("Failure: " + message);
        }

        /** Input new password data.
         */
        protected UamsLoginInputData collectNewPwdData() throws Exception {
            String name = askQuestion("User name", true);
            String password = askQuestion("Old password", true);
            UamsCredential oldCredential = new UamsPasswordCredential(password);
            password = askQuestion("New password", true);
            // The new password expires at the current time plus credExpiration, which is 30 days
            // ahead with the default setting.
            UamsCredential newCredential = new UamsPasswordCredential(password, System.currentTimeMillis() + credExpiration);
            String target = askQuestion("Target", false);
            Hashtable props = new Hashtable();
            props.put("new_credential", newCredential);
            // Sends flags 1 instead of 0. The old password is the main credential, and the new one
            // goes in the extra data under new_credential.
            return new LoginInputData(name, oldCredential, target, 1L,
                                      localHost, accessHost, props);
        }  /* end of collectNewPwdData */

        /** Call for environment choice.
         */
        protected UamsLoginInputData collectEnvData(EnvironmentAdditionalData envData) throws UamsOperationException {
            String[] envs = envData.getEnvironments();
            System.out.println("Avalable environments: ");
            for (int i = 0; i < envs.length; i++) {
                System.out.println("\t" + i+ ") " + envs[i]);
            }

            String env;
            try {
                env = askQuestion("Select login environment", true, envs);
            } catch (Exception ex) {
                    String msg = UamsException.getNestedMessage("failed: ", ex);
                    System.out.println(msg);
                    throw new UamsOperationException(msg);
            }

            Hashtable h = new Hashtable(1);
            // The chosen environment goes under the key that EnvironmentAdditionalData defines, as
            // the only entry.
            h.put(EnvironmentAdditionalData.SELECTED_USER_ENV_KEY, env);
            return new LoginInputData(null, null, null, 0,
                                       localHost, accessHost, h);
        }


        /** ask for one value, that can be one in collection. In case mandatory - do not except null/empty values
         */
        protected String askQuestion(String question, boolean isMandatory) throws Exception {
            return askQuestion(question, isMandatory, null);
        }

        /** ask for one value, that can be one in collection. In case mandatory - do not except null/empty values
         */
        protected String askQuestion(String question, boolean isMandatory, String[] options) throws Exception {
            String answer = null;

            // The prompt is printed once. A blank answer to a mandatory question reads again
            // without repeating it.
            System.out.print(question + " : ");

            do {
                // readLine returns null at end of input, so trim then throws NullPointerException.
                // Callers turn that into UamsOperationException.
                answer = lineReader.readLine().trim();

                // try to substitute numeric answer
                int i;
                try {
                    i = Integer.parseInt(answer);
                } catch (NumberFormatException e) {
                    i = -1;
                }

                // A number within the options range is replaced by that option; with options {dev,
                // prod}, "1" becomes "prod". Other numbers or text are kept as typed, so free text
                // is also accepted.
                if ((i >= 0) && (i < (options == null ? 0 : options.length))) {
                    answer = options[i];
                }
            } while (isMandatory && ((answer == null) || (answer.length() == 0)));

            // A blank answer to an optional question is returned as null rather than an empty
            // string.
            return (answer == null ? answer : (answer.equals("") ? null : answer));
        } /* end of askQuestion */

    } /* end of class PromptCollector */


} /* end of class PromptDataCollectorModule */
