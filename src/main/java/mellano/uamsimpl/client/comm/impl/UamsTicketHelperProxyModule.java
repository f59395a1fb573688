/*
 * Client-side proxy that forwards each UamsTicketHelper call to a remote service. Each method
 * packs its arguments into a UamsTicketHelperRequest tagged with a numeric method id, and
 * handleRequest sends it and turns the reply into a return value or an exception. The enclosing
 * module supplies the shared invoker and target. init reads the invoker name and the service name
 * from configuration and looks the invoker up in the management context. activate then resolves
 * the remote target, so init must run before activate, and calls made before activate pass a null
 * target.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsTicketHelperRequest;
import mellano.uamsimpl.shared.comm.impl.UamsTicketHelperResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Module for UamsTicketHelper network message exchange.
 * 
 */
public class UamsTicketHelperProxyModule extends UamsAbstractModule
{
	protected class UamsTicketHelperProxyModule_serviceImpl implements UamsTicketHelper, UamsService
	{
		/**
		 * Sends the request through the shared invoker to m_target and maps the reply. An error
		 * reply or a failure-flagged reply becomes an exception; otherwise the payload is returned
		 * as an Object for the caller to cast.
		 */
		protected Object handleRequest(UamsTicketHelperRequest request) throws UamsException {
			UamsGenericResponse res = remoteInvoker.invoke(request, m_target);
			// An error reply is logged and raised as an operation exception with code 3 carrying
			// the reply's message.
			if (res instanceof mellano.uamsimpl.shared.comm.generic.UamsErrorResponse) {
				DebugLog.log("N/A", this, "handleRequest()"," UAMS FAILURE: " + ((UamsErrorResponse)res).getMessage());
				throw new mellano.uams.UamsOperationException(3,
							((UamsErrorResponse)res).getMessage());
			}
			// Any other reply is cast to the ticket-helper response type; a reply of another type
			// would throw ClassCastException here.
			UamsTicketHelperResponse response = (UamsTicketHelperResponse) res;
			// When the failure flag is set, the payload holds the failure: a UamsException is
			// rethrown as is, and anything else becomes an operation exception with code 3
			// carrying its text.
			if (response.UAMS_FAILURE) {
				Object exc = response.getResponse();
				if (exc instanceof UamsException)
					throw (UamsException)exc; 
				throw new mellano.uams.UamsOperationException(3,
	 						exc.toString());
			}
			return response.getResponse();
		}

		public boolean isValid(Object ticket, String address)
			throws UamsSecurityException, UamsOperationException 
		{
			// Arguments go into params in declaration order, and setMethodId tags the request so
			// that one request type can carry each of the seven operations.
			Object[] params=new Object[2];
			params[0]=ticket;
			params[1]=address;
			UamsTicketHelperRequest req = new UamsTicketHelperRequest(params);
			req.setMethodId(0);
			try {
				// Unboxing the payload: a null reply value would throw NullPointerException, which
				// the generic catch below turns into a RuntimeException.
				return (Boolean)handleRequest(req);
			}catch(UamsSecurityException securityEx) {
				throw securityEx;
			}catch(UamsOperationException operationEx) {
				throw operationEx;
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		public byte[] unwrap(Object ticket, String address)
			throws UamsException 
		{
			Object[] params=new Object[2];
			params[0]=ticket;
			params[1]=address;
			UamsTicketHelperRequest req = new UamsTicketHelperRequest(params);
			req.setMethodId(1);
			try {
				// Unlike isValid, every UamsException passes through unchanged here; only non-Uams
				// exceptions, such as a failed byte[] cast, are wrapped.
				return (byte[])handleRequest(req);
			}catch(UamsException uamsEx) {
				throw uamsEx;
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		public void refresh(Object ticket, String address)
			throws UamsSecurityException, UamsOperationException 
		{
			Object[] params=new Object[2];
			params[0]=ticket;
			params[1]=address;
			UamsTicketHelperRequest req = new UamsTicketHelperRequest(params);
			// Method ids do not follow declaration order: refresh uses 6 while isTicket uses 2, so
			// a new operation needs an id none of these use.
			req.setMethodId(6);
			try {
				// The reply payload is discarded; only the exceptions raised by handleRequest
				// matter here.
				handleRequest(req);
			}catch(UamsSecurityException securityEx) {
				throw securityEx;
			}catch(UamsOperationException operationEx) {
				throw operationEx;
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		public boolean isTicket(Object ticket, String address)
			throws UamsSecurityException, UamsOperationException 
		{
			Object[] params=new Object[2];
			params[0]=ticket;
			params[1]=address;
			UamsTicketHelperRequest req = new UamsTicketHelperRequest(params);
			req.setMethodId(2);
			try {
				return (Boolean)handleRequest(req);
			}catch(UamsSecurityException securityEx) {
				throw securityEx;
			}catch(UamsOperationException operationEx) {
				throw operationEx;
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		public void resetIdleTime(Object ticket, String address)
			throws UamsSecurityException, UamsOperationException 
		{
			Object[] params=new Object[2];
			params[0]=ticket;
			params[1]=address;
			UamsTicketHelperRequest req = new UamsTicketHelperRequest(params);
			req.setMethodId(3);
			try {
				handleRequest(req);
			}catch(UamsSecurityException securityEx) {
				throw securityEx;
			}catch(UamsOperationException operationEx) {
				throw operationEx;
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		public String getPrincipalName(Object ticket, String address)
			throws UamsException 
		{
			Object[] params=new Object[2];
			params[0]=ticket;
			params[1]=address;
			UamsTicketHelperRequest req = new UamsTicketHelperRequest(params);
			req.setMethodId(4);
			try {
				return (String)handleRequest(req);
			}catch(UamsException uamsEx) {
				throw uamsEx;
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		public String wrap(Object ticket, byte[] data)
			throws UamsException 
		{
			// Unlike the other operations, the second argument is the data bytes rather than an
			// address.
			Object[] params=new Object[2];
			params[0]=ticket;
			params[1]=data;
			UamsTicketHelperRequest req = new UamsTicketHelperRequest(params);
			req.setMethodId(5);
			try {
				return (String)handleRequest(req);
			}catch(UamsException uamsEx) {
				throw uamsEx;
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

	}

	/**
	 * Dont change it	
	 */
	private static final String timeLable = "Mon Jun 19 15:15:00 IDT 2006";

	/**
	 * Key name for retrieving remote service invoker class instance
	 * from module management context.<p>
	 *
	 * Module name which provides the service should be defined in this property.
	 */
	public static final String PN_INVOKER = "invoker.class";

	/**
	 * Name of the remote service. There is no predefined name and you should
	 * set this name.
	 *
	 * <p>
	 * Default: None,MANDATORY
	 * <p>
	 * Property name: {@value PN_SERVICE_NAME}
	 */
	public static final String PN_SERVICE_NAME = "servicename";

	/**
	 * Set by activate and read by every proxied call; the inner service class is non-static, so it
	 * reads these fields of its module.
	 */
	protected UamsRemoteTarget m_target = null;
	protected UamsRemoteServiceInvoker remoteInvoker = null;
	protected String serviceName = null;

	protected UamsService service = null;

	/**
	 * Creates UamsTicketHelper implements UamsService interface
	 */
	protected UamsService createService() {
		return new mellano.uamsimpl.client.comm.impl.UamsTicketHelperProxyModule.UamsTicketHelperProxyModule_serviceImpl();
	}

	/**
	 * Initializes the module, invoker and service name are mandatory.
	 * 
	 * @param ctx module manager context.
	 * @param props configuration properties.
	 * @exception UamsOperationException module initialization failed.
	 */
	public void init(final UamsModuleManagmentContext ctx, final UamsConfigProperties props) throws UamsOperationException {
		// The service object is created before the configuration checks, so it exists even if init
		// then throws.
		service = createService();

		final String invokerName = props.getString(PN_INVOKER, null);
		if (invokerName==null)
			throw new UamsConfigurationException("not configured: " + PN_INVOKER);
		// The configured value is a module name looked up in the management context, and the cast
		// requires the module found to be a UamsRemoteServiceInvoker.
		remoteInvoker = (UamsRemoteServiceInvoker) ctx.lookup(invokerName);
		if (remoteInvoker==null)
			throw new UamsOperationException("invoker not found: "+invokerName);

		serviceName = props.getString(PN_SERVICE_NAME, null);
		if (serviceName==null)
			throw new UamsConfigurationException("not configured: " + PN_SERVICE_NAME);
	}

	/**
	 * Initializes invoker target for the service name.
	 * 
	 * @throws UamsOperationException when activation failed
	 */
	public void activate() throws UamsOperationException {
		super.activate();

		try {
			// Resolves the target each time the module is activated; a configuration exception
			// from the lookup reaches the caller unchanged.
			m_target = remoteInvoker.getRemoteTarget(serviceName);
		}
		catch(UamsConfigurationException e) {
			throw e;
		}
	}

	/**
	*
	* This module provides no descriptor.
	*
	* @return always null.
	*/
	public UamsModuleDescriptor introduce() {
		return null;
	}

	/**
	 * Nulls the reference for allowing GC
	 */
	public void terminate() {
		// Only these two references are cleared; m_target and serviceName keep their values.
		service = null;
		remoteInvoker = null;
	}

	/**
	 * Returns UamsService implementation of this module, an interface
	 * for accessing module functionality.
	 * 
	 * @return UamsService module service instance.
	 */
	public UamsService getService() {
		return service;
	}
}
