/*
 * This step checks a SiteMinder session: the login name and the password field go to the agent as
 * the session id and spec, and the login passes only when the agent's login returns 1. init reads
 * the agent name, secret, server address, ports and connection pool sizes, builds an InitDef and
 * tries to start the AgentAPI. terminate stops the agent when it was started and clears both
 * references. The agent, the InitDef and the m_initSucceeded flag are protected, so a subclass
 * step can use them and retry the start.
 */
package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import netegrity.siteminder.javaagent.AgentAPI;
import netegrity.siteminder.javaagent.AttributeList;
import netegrity.siteminder.javaagent.InitDef;
import netegrity.siteminder.javaagent.RealmDef;
import netegrity.siteminder.javaagent.ResourceContextDef;
import netegrity.siteminder.javaagent.ServerDef;
import netegrity.siteminder.javaagent.SessionDef;
import netegrity.siteminder.javaagent.UserCredentials;

public class SiteMinderAuthStepModule extends AbstractStepModule {
	public static final String PN_AGENT_NAME = "siteminder.agent.name";
	public static final String PN_SECRET = "siteminder.agent.secret";
	public static final String PN_SERVER_IP_ADDRESS = "siteminder.server.ip.address";
	public static final String PN_AUTHORIZATION_PORT = "siteminder.server.authorization.port";
	public static final String PN_AUTHENTICATION_PORT = "siteminder.server.authentication.port";
	public static final String PN_ACCOUNTING_PORT = "siteminder.server.accounting.port";
	public static final String PN_CONNECTION_MIN = "siteminder.server.connection.min";
	/**
	 * The connection pool settings go into ServerDef. Each default here is passed as the fallback
	 * argument of getInt.
	 */
	public static final int PN_DEFAULT_CONNECTION_MIN = 5;
	public static final String PN_CONNECTION_MAX = "siteminder.server.connection.max";
	public static final int PN_DEFAULT_CONNECTION_MAX = 20;
	public static final String PN_CONNECTION_STEP = "siteminder.server.connection.step";
	public static final int PN_DEFAULT_CONNECTION_STEP = 5;

    protected AgentAPI agentAPI = null;
    protected InitDef initDef = null;
    /**
     * This flag is set after agentAPI.init returns 0 and cleared by terminate. login reads it to
     * decide whether to retry init, and terminate reads it to decide whether unInit is due.
     */
    protected boolean m_initSucceeded = false;

    public SiteMinderAuthStepModule() {
    }

    /**
     * This is the initialization routine that sets up the agent API and fetches
     * parameters from the configuration properties.
     *
     * @throws UamsOperationException
     */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        super.init(ctx, props);

		// The agent name, secret and server address have no defaults. If one is missing, init
		// stops with a configuration exception before any agent is created.
		String agentName = props.getString(PN_AGENT_NAME, null);
		if ( agentName == null ){ 
			throw new UamsConfigurationException("SiteMinder Agent name is not configured: " + PN_AGENT_NAME);
		}

		String secret = props.getString(PN_SECRET, null);
		if ( secret == null ){ 
			throw new UamsConfigurationException("SiteMinder Agent Secret: " + PN_SECRET + " is not defined");
		}

		String serverIpAddress = props.getString(PN_SERVER_IP_ADDRESS, null);
		if ( serverIpAddress == null ){ 
			throw new UamsConfigurationException("SiteMinder Server IP Address: " + PN_SERVER_IP_ADDRESS + " is not defined");
		}
  
		// The ports fall back to 44443, 44442 and 44441, so only a configured 0 is rejected.
		int authorizationPort = props.getInt(PN_AUTHORIZATION_PORT, 44443);
		if ( authorizationPort == 0 ){ 
			throw new UamsConfigurationException("SiteMinder Server IP Address: " + PN_AUTHORIZATION_PORT + " is not defined");
		}

		int authenticationPort = props.getInt(PN_AUTHENTICATION_PORT, 44442);
		if ( authenticationPort == 0 ){ 
			throw new UamsConfigurationException("SiteMinder Server IP Address: " + PN_AUTHENTICATION_PORT + " is not defined");
		}

		int accountingPort = props.getInt(PN_ACCOUNTING_PORT, 44441);
		if ( accountingPort == 0 ){ 
			throw new UamsConfigurationException("SiteMinder Server IP Address: " + PN_ACCOUNTING_PORT + " is not defined");
		}

        agentAPI = new AgentAPI();

        ServerDef sd = new ServerDef();

        sd.serverIpAddress = serverIpAddress;
        sd.connectionMin = props.getInt(PN_CONNECTION_MIN, PN_DEFAULT_CONNECTION_MIN);
        sd.connectionMax = props.getInt(PN_CONNECTION_MAX, PN_DEFAULT_CONNECTION_MAX);
        sd.connectionStep = props.getInt(PN_CONNECTION_STEP, PN_DEFAULT_CONNECTION_STEP);
        // The connection timeout is fixed at 20; no property sets it.
        sd.timeout = 20;

        sd.authorizationPort = authorizationPort;
        sd.authenticationPort = authenticationPort;
        sd.accountingPort = accountingPort;

        // The InitDef is kept in a field so that login can call init again with the same settings.
        initDef = new InitDef(agentName, secret, false, sd );


        int result = 0;

        result = agentAPI.init(initDef);

        // Any nonzero result is a failed start. It is only logged, so init still completes, the
        // flag stays false and login retries the start.
        if (result != 0) {
            UamsOperationException exc = new UamsOperationException("Cannot establish connection to SiteMinder Server.");
            DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, exc);
        } else
            m_initSucceeded = true;
    }

    /**
	 * This method will destroy the AgentAPI object.
	 * 
	 * @throws UamsOperationException
     */
    public void terminate() throws UamsOperationException {
        super.terminate();

        // unInit is called only after a start that succeeded. The flag is cleared as well, so it
        // never claims a started agent once the agent is gone.
        if (agentAPI != null && m_initSucceeded) {
            agentAPI.unInit();
            m_initSucceeded = false;
        }
        agentAPI = null;
        initDef = null;
    }

    protected UamsService createService() {
        return new SiteMinderAuthStep();
    }

    protected class SiteMinderAuthStep extends AbstractStep {
        protected SiteMinderAuthStep() {
        }

        public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {

            int result = 0;

            // Each login retries the agent start until one call returns 0, and that success is
            // kept for every later login.
            if (!m_initSucceeded) {
                result = agentAPI.init(initDef);
                if (result != 0) {
                    return new SPResponse(setStatus(ctx, 3),
                            new UamsOperationException("Cannot establish connection to SiteMinder Server."));
                }
                m_initSucceeded = true;
            }

            SessionDef ssd = new SessionDef();
            ssd.id = data.getName();
            if (!(data.getCredential() instanceof UamsPasswordCredential)) {
                return new SPResponse(setStatus(ctx, 3),
                        new UamsOperationException("Password credential is required."));
            }
            ssd.spec = ((UamsPasswordCredential) data.getCredential()).getPassword();

            // The resource context, realm and user credentials are empty, and the attribute list
            // is new, so the session def is the only real input. Any result other than 1 ends with
            // status 3, and the message does not include the returned code.
            result = agentAPI.login("", new ResourceContextDef("", "", "", ""),
                                    new RealmDef(), new UserCredentials("", ""),
                                    ssd, new AttributeList());

            if (result != 1) {
                return new SPResponse(setStatus(ctx, 3),
                        new UamsOperationException("Ticket is not valid with SiteMinder Server."));
            }
            return new SPResponse(ctx, null);
        }
    }
}
