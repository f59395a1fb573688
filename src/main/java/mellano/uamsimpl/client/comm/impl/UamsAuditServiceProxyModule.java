/*
 * Client proxy that carries audit service calls to a remote server through a named invoker. init
 * creates the local service object, looks up the invoker and reads the remote service name from
 * the module config. activate then asks the invoker for the remote target, so it must follow init.
 * Each service method packs its arguments into a request, and handleRequest turns error responses
 * and flagged failures into exceptions before returning the payload.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.audit.UamsAuditService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsAuditServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsAuditServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class UamsAuditServiceProxyModule extends UamsAbstractModule
{
    private static final String timeLable   = "Thu Apr 15 14:25:11 IDT 2004";


    public static final String PN_INVOKER = "invoker.class";
	public static final String PN_SERVICE_NAME = "servicename";

	protected UamsRemoteTarget m_target = null;
	protected UamsRemoteServiceInvoker remoteInvoker = null;
	protected String serviceName = null;
	protected UamsService service = null;

	protected  UamsService createService() 
    {
        return new UamsAuditServiceProxyModule_serviceImpl();
    }

    public void init(UamsModuleManagmentContext ctx,UamsConfigProperties props) throws UamsOperationException
    {
        service = createService();

		// Both settings are required; a missing one fails init with a configuration error naming
		// the property key.
		String invokerName = props.getString(PN_INVOKER, null);
		if (invokerName == null)
			throw new UamsConfigurationException("not configured: " + PN_INVOKER);

		// The invoker is resolved by its configured name through the management context; a failed
		// lookup stops init.
		remoteInvoker = (UamsRemoteServiceInvoker)ctx.lookup(invokerName);
		if (remoteInvoker == null)
			throw new UamsOperationException("invoker not found: " + invokerName);

		serviceName = props.getString(PN_SERVICE_NAME, null);
		if (serviceName == null)
			throw new UamsConfigurationException("not configured: " + PN_SERVICE_NAME);
    }

	public void activate() throws UamsOperationException
	{
		super.activate();
		try {
			// Needs the invoker and the service name that init stored.
			m_target = remoteInvoker.getRemoteTarget(serviceName);
		}
		catch (UamsConfigurationException confex) {
			throw confex;
		}
	}

    public UamsModuleDescriptor introduce()
    {
        return null;
    }

	public void terminate() { service = null; remoteInvoker = null; }
    public UamsService getService() { return service; }

    protected class UamsAuditServiceProxyModule_serviceImpl implements UamsAuditService, UamsService
    {

		/**
		 * Handles two failure forms: a UamsErrorResponse is logged and raised as
		 * UamsOperationException with code 3, and a response with UAMS_FAILURE set carries the
		 * exception itself, which is rethrown as is when it is a UamsException and otherwise
		 * wrapped, again with code 3.
		 */
		protected Object  handleRequest(UamsAuditServiceRequest request) throws UamsException
		{
			UamsGenericResponse res = remoteInvoker.invoke(request, m_target);
			if (res instanceof UamsErrorResponse) {
				DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: " + (((UamsErrorResponse)res).getMessage()));
				throw new UamsOperationException(3, ((UamsErrorResponse)res).getMessage());
			}

			UamsAuditServiceResponse response = (UamsAuditServiceResponse)res;

			if (response.UAMS_FAILURE) {
				Object exc = response.getResponse();
				if (exc instanceof UamsException)
					throw (UamsException)exc;
				else 
					throw new UamsOperationException(3, exc.toString());
			}

			return response.getResponse();
		}
	
        /**
         * Sends user, filter and ignore time as three positional arguments under method id 0, so
         * their order must match the server's handling. Security and operation exceptions pass
         * through; any other exception, including other UamsException types, becomes a
         * RuntimeException holding its text.
         */
        public UamsEnumeration getAuditEvents(Object user,String filter,long eventIgnoreTime)throws UamsSecurityException,UamsOperationException
        {
			Object[] params = new Object[3];

			params[0] = user;
			params[1] = filter;
			params[2] = new Long(eventIgnoreTime);

			UamsAuditServiceRequest req = new UamsAuditServiceRequest(params);
			req.setMethodId(0);
			try {
				return (UamsEnumeration)handleRequest(req);
			}
			catch (UamsSecurityException uamsSecurityEx) {
				throw uamsSecurityEx;
			}
			catch (UamsOperationException uamsOperationEx) {
				throw uamsOperationEx;
			}
			catch (Exception genEx) {
				throw new RuntimeException(genEx.toString());
			}
        }
    }
}
