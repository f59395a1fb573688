package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.cred.UamsPasswordGenerationService;
import mellano.uams.cred.UamsPasswordPolicyInfo;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordGenerationServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsPasswordGenerationServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * <p>
 * Using this proxy the contracted UamsPasswordGenerationService is offered to
 * clients that are located over a remote (network separated) location. <br/>
 */
public class UamsPasswordGenerationServiceProxyModule extends UamsAbstractModule {

	// $sTART_uAMS_iNJECTION$ --- INJECTED AUTOMATICALLY --- DO NOT EDIT ---

	private final static String timeLable = "Thu Feb 09 11:44:07 IST 2006"; 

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
		return new UamsPasswordGenerationServiceProxyModule_serviceImpl();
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
	protected class UamsPasswordGenerationServiceProxyModule_serviceImpl implements UamsPasswordGenerationService,
			UamsService {

		// --------------------------------------------------
		// Internal Implementation Methods
		// --------------------------------------------------

		protected Object handleRequest(UamsPasswordGenerationServiceRequest request) throws UamsException {
			UamsGenericResponse res = remoteInvoker.invoke(request, m_target);

			if (res instanceof UamsErrorResponse) {
                            DebugLog.log("N/A", this, "handleRequest()"," UAMS FAILURE: " + ((UamsErrorResponse) res).getMessage());
                            throw new UamsOperationException(3, ((UamsErrorResponse) res).getMessage())  ;
			}

			UamsPasswordGenerationServiceResponse response = (UamsPasswordGenerationServiceResponse) res;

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

		public char[] generatePassword(Object arg0) throws UamsSecurityException, UamsOperationException {
			Object[] params = new Object[1];

			params[0] = arg0;

			UamsPasswordGenerationServiceRequest req = new UamsPasswordGenerationServiceRequest(params);
			req.setMethodId(0);

			try {
				return (char[]) handleRequest(req);
                        } catch (UamsSecurityException securityEx) {
                                throw securityEx ;
                        } catch (UamsOperationException operationEx) {
                                throw operationEx ;
			} catch (Exception genEx) {
                                throw new RuntimeException(genEx.toString());
			}
		}

		public char[] generatePassword(Object arg0, String arg1, UamsPasswordPolicyInfo arg2)
				throws UamsSecurityException, UamsOperationException {
			Object[] params = new Object[3];

			params[0] = arg0;
			params[1] = arg1;
			params[2] = arg2;

			UamsPasswordGenerationServiceRequest req = new UamsPasswordGenerationServiceRequest(params);
			req.setMethodId(1);

			try {
				return (char[]) handleRequest(req);
                        } catch (UamsSecurityException securityEx) {
                                throw securityEx ;
                        } catch (UamsOperationException operationEx) {
                                throw operationEx ;
			} catch (Exception genEx) {
                                throw new RuntimeException(genEx.toString());
			}
		}

		public char[] generatePassword(Object arg0, String arg1) throws UamsSecurityException, UamsOperationException {
			Object[] params = new Object[2];

			params[0] = arg0;
			params[1] = arg1;

			UamsPasswordGenerationServiceRequest req = new UamsPasswordGenerationServiceRequest(params);
			req.setMethodId(2);

			try {
				return (char[]) handleRequest(req);
                        } catch (UamsSecurityException securityEx) {
                                throw securityEx ;
                        } catch (UamsOperationException operationEx) {
                                throw operationEx ;
                        } catch (Exception genEx) {
                                throw new RuntimeException(genEx.toString());
			}
		}

	}

}
