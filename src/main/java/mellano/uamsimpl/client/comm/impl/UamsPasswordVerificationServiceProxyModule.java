package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsPasswordPolicyInfo;
import mellano.uams.cred.UamsPasswordVerificationService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordVerificationServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordVerificationServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * <p>
 * Using this proxy the contracted UamsPasswordVerificationService is offered to
 * clients that are located over a remote (network separated) location. <br/>
 */
public class UamsPasswordVerificationServiceProxyModule extends UamsAbstractModule {

	// $sTART_uAMS_iNJECTION$ --- INJECTED AUTOMATICALLY --- DO NOT EDIT ---

	private final static String timeLable = "Thu Feb 09 11:44:21 IST 2006"; 

	// $eND_uAMS_iNJECTION$

	/**
	 * The invoker (remote invocation service) name.
	 */
	public final static String PN_INVOKER = "invoker.class";
	/**
	 * The name of the service as known on the server side.
	 */
	public final static String PN_SERVICE_NAME = "servicename"; // $NON_NLS$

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
	 * UAMS service instance
	 */
	protected UamsService service = null;

	protected UamsService createService() {
		return new UamsPasswordVerificationServiceProxyModule_serviceImpl();
	}
        
	// --------------------------------------------------
	// Module Operations Implementation
	// --------------------------------------------------

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {

		// [START_METHOD] --------- USER CODE ---------

		service = createService();

                // prepare invocation mechanism
                String invokerName = props.getString(PN_INVOKER, null);

                if (invokerName == null) {
                    throw new UamsConfigurationException("not configured: " + PN_INVOKER);
                }

                remoteInvoker = (UamsRemoteServiceInvoker) ctx.lookup(invokerName);

                if (remoteInvoker == null) {
                    throw new UamsOperationException("invoker not found: " + invokerName);
                }

                // get the name of the remote service
                serviceName = props.getString(PN_SERVICE_NAME, null);

                if (serviceName == null) {
                    throw new UamsConfigurationException("not configured: " + PN_SERVICE_NAME);
                }
		// [END_METHOD] ------ !USER CODE ---------
	}

	public void activate() throws UamsOperationException {
                super.activate();
		// [START_METHOD] --------- USER CODE ---------
                
                try {
                    this.m_target = remoteInvoker.getRemoteTarget(serviceName);
                } catch (UamsConfigurationException e) {
                    throw e; // prohibit UAMS to complete the activation
                }
                
		// [END_METHOD] ------ !USER CODE ---------
	}

	public UamsModuleDescriptor introduce() {

		// [START_METHOD] --------- USER CODE ---------

		return null;

		// [END_METHOD] ------ !USER CODE ---------
	}

	public void terminate() {

		// [START_METHOD] --------- USER CODE ---------

		this.service = null;
		this.remoteInvoker = null;

		// [END_METHOD] ------ !USER CODE ---------
	}

	// --------------------------------------------------
	// Module Services
	// --------------------------------------------------

	public UamsService getService() {
		return this.service;
	}

	// --------------------------------------------------
	// Internal Implementation Class(es)
	// --------------------------------------------------

	/**
	 * Service implementation. <br/>
	 * Relays all the requests received by the class methods to the remote side
	 * over the contracted communication line to the server side of the module.
	 * Each method call for relaying is encapsulated by request object and send
	 * over the network to be remotely handled. After the remote side returns a
	 * response, the request sender packs it as an object as requested by the
	 * signature and return it as the response.
	 */
	protected class UamsPasswordVerificationServiceProxyModule_serviceImpl implements UamsPasswordVerificationService,
			UamsService {

		// --------------------------------------------------
		// Internal Implementation Methods
		// --------------------------------------------------

		protected Object handleRequest(UamsPasswordVerificationServiceRequest request) throws UamsException {
			UamsGenericResponse res = remoteInvoker.invoke(request, m_target);

			if (res instanceof UamsErrorResponse) {
                            DebugLog.log("N/A", this, "handleRequest()"," UAMS FAILURE: " + ((UamsErrorResponse) res).getMessage());
                            throw new UamsOperationException(3, ((UamsErrorResponse) res).getMessage())  ;
			}

			UamsPasswordVerificationServiceResponse response = (UamsPasswordVerificationServiceResponse) res;

			if (response.UAMS_FAILURE) {
				Object exc = response.getResponse();

				if (exc instanceof UamsException) {
					throw (UamsException) exc;
				} else {
					throw new UamsOperationException(3, exc.toString());
				}
			}

			return response.getResponse();
		}

		// --------------------------------------------------
		// Service Methods Implementation
		// --------------------------------------------------

		public boolean verify(Object arg0, char[] arg1, UamsUser arg2, UamsPasswordPolicyInfo arg3)
				throws UamsSecurityException, UamsVerificationException, UamsOperationException {
			Object[] params = new Object[4];

			params[0] = arg0;
			params[1] = arg1;
			params[2] = arg2;
			params[3] = arg3;

			UamsPasswordVerificationServiceRequest req = new UamsPasswordVerificationServiceRequest(params);
			req.setMethodId(0);

			try {
				return (Boolean) handleRequest(req);
                        } catch (UamsSecurityException securityEx) {
                                throw securityEx ;
                        } catch (UamsVerificationException verificationEx) {
                                throw verificationEx ;
                        } catch (UamsOperationException operationEx) {
                                throw operationEx ;
			} catch (Exception genEx) {
                                throw new RuntimeException(genEx.toString());
			}
		}

		public boolean verify(Object arg0, char[] arg1, String arg2, UamsPasswordPolicyInfo arg3)
				throws UamsSecurityException, UamsVerificationException, UamsOperationException {
			Object[] params = new Object[4];

			params[0] = arg0;
			params[1] = arg1;
			params[2] = arg2;
			params[3] = arg3;

			UamsPasswordVerificationServiceRequest req = new UamsPasswordVerificationServiceRequest(params);
			req.setMethodId(1);

			try {
				return (Boolean) handleRequest(req);
                        } catch (UamsSecurityException securityEx) {
                                throw securityEx ;
                        } catch (UamsVerificationException verificationEx) {
                                throw verificationEx ;
                        } catch (UamsOperationException operationEx) {
                                throw operationEx ;
			} catch (Exception genEx) {
                                throw new RuntimeException(genEx.toString());
			}
		}

		public boolean verify(Object arg0, char[] arg1, UamsPasswordPolicyInfo arg2) throws UamsSecurityException,
				UamsVerificationException, UamsOperationException {
			Object[] params = new Object[3];

			params[0] = arg0;
			params[1] = arg1;
			params[2] = arg2;

			UamsPasswordVerificationServiceRequest req = new UamsPasswordVerificationServiceRequest(params);
			req.setMethodId(2);

			try {
				return (Boolean) handleRequest(req);
                        } catch (UamsSecurityException securityEx) {
                                throw securityEx ;
                        } catch (UamsVerificationException verificationEx) {
                                throw verificationEx ;
                        } catch (UamsOperationException operationEx) {
                                throw operationEx ;
			} catch (Exception genEx) {
                                throw new RuntimeException(genEx.toString());
			}
		}

	}

}
