package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSP;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsLoginRequest;
import mellano.uamsimpl.shared.comm.impl.UamsLoginResponse;
import mellano.uamsimpl.shared.login.LoginContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * <p>
 * Using this proxy the contracted <b>Login Service</b> is offered to
 * clients that are located over a remote (network separated) location. <br/>
 */
public class UamsProxyLoginModule extends UamsAbstractModule {

	// $sTART_uAMS_iNJECTION$ --- INJECTED AUTOMATICALLY --- DO NOT EDIT ---

	public final static String DEFAULT_PN_INVOKER = "comm.impl.UamsInvokerModule";
	/**
	 * The invoker (remote invocation service) name.
	 */
	public final static String PN_INVOKER = "invoker.class";

	public final static String DEFAULT_PN_SERVICE_NAME = "UamsSignOn";
	/**
	 * The name of the service as known on the server side.
	 */
	public final static String PN_SERVICE_NAME = "servicename"; // $NON_NLS$

	// $eND_uAMS_iNJECTION$

	// ---------- Operational Members ----------

	/**
	 * Logical remote's target address.
	 */
	protected UamsRemoteTarget m_target = null;

	/**
	 * Remote Invoker
	 */
	protected UamsRemoteServiceInvoker remoteInvoker = null;

	/**
	 * Name of the service on the remote side
	 */
	protected String serviceName = null;

	/**
	 * <p>
	 * <b>Login</b> service and module instance.
	 * </p>
	 */
	protected UamsService login = createService();

	protected UamsService createService() {
		return new LoginServiceImpl();
	}

	// --------------------------------------------------
	// Module Operations Implementation
	// --------------------------------------------------

	//[INIT_METHOD]
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
            
                // prepare invocation mechanism
                String invokerName = props.getString(PN_INVOKER, DEFAULT_PN_INVOKER);

                if (invokerName != null) {
                    remoteInvoker = (UamsRemoteServiceInvoker) ctx.lookup(invokerName);
                }

                // get the name of the remote service
                serviceName = props.getString(PN_SERVICE_NAME, DEFAULT_PN_SERVICE_NAME);
	}

	//[ACTIVATE_METHOD]
	public void activate() throws UamsOperationException {
                super.activate();

                if (remoteInvoker == null) {
                    throw new UamsOperationException("Remote invoker module not found for property: " + PN_INVOKER);
                }
                
                try {
                // on activation, acquire the address of the target service
                    this.m_target = remoteInvoker.getRemoteTarget(serviceName);
                } catch (UamsConfigurationException e) {
                    throw e; // prohibit UAMS to complete the activation
                }

		// [END_METHOD] ------ !USER CODE ---------
	}

	public UamsModuleDescriptor introduce() {
		return null;
	}

	//[TERMINATE_METHOD]
	public void terminate() {

		this.login = null;

		// [END_METHOD] ------ !USER CODE ---------
	}

	// --------------------------------------------------
	// Module Services
	// --------------------------------------------------

	//[GET_SERVICE_METHOD]
	public UamsService getService() {
		return this.login;
	}

	// --------------------------------------------------
	// Internal Implementation Class(es)
	// --------------------------------------------------

	/**
	 * UAMS Login Service implementation. All the login(), isValildTicket() and
	 * loggout() method calls are relayed to the remote side over the contracted
	 * communication line to the server side of the module. Each method call for
	 * relaying is encapsulated by request object and send over the network to
	 * be remotely handled. After the remote side returns a response, the
	 * request sender packs it as an object as requested by the login signature
	 * and return it as the response.
	 */
	protected class LoginServiceImpl implements UamsLoginSP, UamsService {

		// --------------------------------------------------
		// Constructors And Initializers
		// --------------------------------------------------

		public LoginServiceImpl() {
		}

		// --------------------------------------------------
		// Service Interfaced Methods Implementation
		// --------------------------------------------------
		/**
		 * <p>
		 * Relays a login call to the remote side over the contracted
		 * communication line to the server side of the module. The method call
		 * for relaying is encapsulated by request object and send over to the
		 * network to be remotely handled. After the remote side returns a
		 * response, the request sender packs it as an object as requested by
		 * the login signature and return it as the response
		 * </p>
		 * 
		 * <p><b>Sequence:</b></p>
		 * <ol>
		 * <li>Create an array representing the parameters of the call.</li>
		 * <li>Encapsulate them into an object, @see UamsLoginRequest.</li>
		 * <li>set the method ID in the request object as defined in the object.</li>
		 * <li>Invoke the remote side and receive a response.</li>
		 * <li>extract the result from the response object.</li>
		 * <li>Handle errors and exceptions during the call
		 * </ol>
		 * <p>
		 * </p>
		 * 
		 * @param arg0 login context
		 * @param arg1 login input data
		 * @return response
		 */
		public UamsLoginSPResponse login(UamsLoginContext arg0, UamsLoginInputData arg1) {
			UamsGenericResponse genRes = null;
			try {
				Object[] params = new Object[2];
				params[0] = arg0;
				params[1] = arg1;

				UamsLoginRequest loginReq = new UamsLoginRequest(params);
				loginReq.setMethodId(0);
				genRes = remoteInvoker.invoke(loginReq, m_target);

				UamsLoginResponse response = (UamsLoginResponse) genRes;

				DebugLog.log(arg1.getName(), this.getClass().getName(), "login()", "Response recieved.");

				return (UamsLoginSPResponse) response.getResponse();
			} catch (Exception e) {
				if (genRes instanceof UamsErrorResponse) {
					String msg = ((UamsErrorResponse) genRes).getMessage();

					DebugLog.log(arg1.getName(), this.getClass().getName(), "login()", " UamsErrorResponse : Login FAILURE " + msg);

					return new SPResponse(LoginContext.FAILURE_CTX, new UamsOperationException(msg));
				} else {
					String msg = UamsException.getNestedMessage("Problem From login: ", e);

					DebugLog.log(arg1.getName(), this.getClass().getName(), "login()", " Exception : FAILURE :" + msg);

					return new SPResponse(LoginContext.FAILURE_CTX, new UamsOperationException(msg));
				}
			}
		}

		/**
		 * <p>
		 * Relays an isValidTicket call to the remote side over the contracted
		 * communication line to the server side of the module. The method call
		 * for relaying is encapsulated by request object and send over to the
		 * network to be remotely handled. After the remote side returns a
		 * response, the request sender packs it as an object as requested by
		 * the isValildTicket signature and return it as the response
		 * </p>
		 * 
		 * <p><b>Sequence:</b></p>
		 * <ol>
		 * <li>Create an array representing the parameters of the call.</li>
		 * <li>Encapsulate them into an object, @see UamsLoginRequest.</li>
		 * <li>set the method ID in the request object as defined in the object.</li>
		 * <li>Invoke the remote side and receive a response.</li>
		 * <li>extract the result from the response object.</li>
		 * <li>Handle errors and exceptions during the call
		 * </ol>
		 * <p>
		 * </p>
		 * 
		 * @param arg0 ticket
		 * @return response
		 */
		public boolean isValidTicket(String arg0) {
			UamsGenericResponse genRes = null;
			try {
				Object[] params = new Object[1];
				params[0] = arg0;

				UamsLoginRequest loginReq = new UamsLoginRequest(params);
				loginReq.setMethodId(1);

				genRes = remoteInvoker.invoke(loginReq, m_target);

				UamsLoginResponse response = (UamsLoginResponse) genRes;

				DebugLog.log("N/A", this.getClass().getName(), "isValidTicket()", " SUCCESS ");

				return ((Boolean) response.getResponse()).booleanValue();
			} catch (Exception e) {
				if (genRes instanceof UamsErrorResponse) {
					String msg = ((UamsErrorResponse) genRes).getMessage();
					DebugLog.log("N/A", this.getClass().getName(), "isValidTicket()", " UamsErrorResponse >> FAILURE : " + msg);
				} else {
					String msg = UamsException.getNestedMessage("Problem From isValidTicket: ", e);
					DebugLog.log("N/A", this.getClass().getName(), "isValidTicket()", " Exception >> FAILURE : " + msg);
				}

				return false;
			}
		}

		/**
		 * <p>
		 * Relays a logout call to the remote side over the contracted
		 * communication line to the server side of the module. The method call
		 * for relaying is encapsulated by request object and send over to the
		 * network to be remotely handled. After the remote side returns a
		 * response, the request sender packs it as an object as requested by
		 * the logout signature and return it as the response
		 * </p>
		 * 
		 * <p><b>Sequence:</b></p>
		 * <ol>
		 * <li>Create an array representing the parameters of the call.</li>
		 * <li>Encapsulate them into an object, @see UamsLoginRequest.</li>
		 * <li>set the method ID in the request object as defined in the object.</li>
		 * <li>Invoke the remote side and receive a response.</li>
		 * <li>extract the result from the response object.</li>
		 * <li>Handle errors and exceptions during the call
		 * </ol>
		 * <p>
		 * </p>
		 * 
		 * @param arg0 ticket
		 * @return response
		 */
		public boolean logout(String arg0) {
			try {
				Object[] params = new Object[1];
				params[0] = arg0;

				UamsLoginRequest loginReq = new UamsLoginRequest(params);
				loginReq.setMethodId(2);

				UamsLoginResponse response = (UamsLoginResponse) remoteInvoker.invoke(loginReq, m_target);

				DebugLog.log("N/A", this.getClass().getName(), "logout()", " COMPLETE ");

				return ((Boolean) response.getResponse()).booleanValue();
			} catch (Exception e) {
				DebugLog.log("N/A", this.getClass().getName(), "logout()", e);

				return false;
			}
		}
	}

}
