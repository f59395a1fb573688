package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.server.sessionctrl.UamsSessionFactory;
import mellano.uamsimpl.server.sessionctrl.UamsSessionSpec;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsSessionFactoryRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSessionFactoryResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class UamsSessionFactoryProxyModule extends UamsAbstractModule
{
	private static final String timeLable = "Mon Jul 17 08:20:01 IDT 2006";
	
	/**
	 * Configuration key whose value names the invoker that init looks up in the management
	 * context.
	 */
	static public final String PN_INVOKER="invoker.class";
	/**
	 * Configuration key for the remote service name that activate passes to the invoker to get the
	 * remote target.
	 */
	static public final String PN_SERVICE_NAME="servicename";

	//runtime values    
	protected UamsRemoteTarget m_target=null;
	/**
	 * Set by init and cleared by terminate; the inner service sends every request through it.
	 */
	protected UamsRemoteServiceInvoker remoteInvoker=null;
	protected String serviceName=null;
	protected UamsService service=null;

	
	/**
	 * Its methods build requests with method ids 0 to 2 and read the outer module's invoker and
	 * target directly.
	 */
	protected class UamsSessionFactoryProxyModule_serviceImpl implements UamsSessionFactory, UamsService
	{
		/**
		 * Two failure shapes come back: a generic error response, which is logged and raised as
		 * UamsOperationException with code 3, and a typed response flagged UAMS_FAILURE whose
		 * payload is the failure itself. A UamsException payload is rethrown unchanged; any other
		 * payload keeps only its string form. A reply of any other type fails the cast with
		 * ClassCastException.
		 */
		protected Object handleRequest(UamsSessionFactoryRequest request)
		throws UamsException
		{

			UamsGenericResponse res= remoteInvoker.invoke(request, m_target);
			if (res instanceof UamsErrorResponse) {
				DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: " + ((UamsErrorResponse)res).getMessage());
				throw new UamsOperationException(3, ((UamsErrorResponse)res).getMessage());
			}
			UamsSessionFactoryResponse response = (UamsSessionFactoryResponse) res;
			if (response.UAMS_FAILURE)
			{
				Object exc = response.getResponse();
				if (exc instanceof UamsException)
					throw (UamsException)exc;
				throw new UamsOperationException(3, exc.toString());
			}
			return response.getResponse();
		}

	
		//from UamsSessionFactory
public UamsSession createInstance(UamsSessionSpec sessionSpec)
		throws UamsOperationException
{
	Object[] params= new Object[]{sessionSpec};
	UamsSessionFactoryRequest req = new UamsSessionFactoryRequest(params);
	// Id 0 marks createInstance; the two timeout calls use 1 and 2, so each id stays distinct.
	req.setMethodId(0);
	try
	{
		return (UamsSession)handleRequest(req);
	}
	catch (UamsOperationException e)
	{
		throw e;
	}
	catch (Exception e)
	{
		// Any other failure, including a UamsException that is not an operation exception or a
		// wrong result type, becomes a RuntimeException that keeps only the string form of the
		// cause.
		throw new RuntimeException(e.toString());
	}
}

	//from UamsSessionFactory
public long getExpirationTimout()
{
	Object[] params= new Object[]{};
	UamsSessionFactoryRequest req = new UamsSessionFactoryRequest(params);
	req.setMethodId(1);
	try
	{
		// A null or non-Long payload throws inside the try and is wrapped like a remote failure.
		return ((Long)handleRequest(req)).longValue();
	}
	catch (Exception e)
	{
		throw new RuntimeException(e.toString());
	}
}

	//from UamsSessionFactory
public long getIdleTimeout()
{
	Object[] params= new Object[]{};
	UamsSessionFactoryRequest req = new UamsSessionFactoryRequest(params);
	req.setMethodId(2);
	try
	{
		return ((Long)handleRequest(req)).longValue();
	}
	catch (Exception e)
	{
		throw new RuntimeException(e.toString());
	}
}
	}

	protected UamsService createService() {
		return new UamsSessionFactoryProxyModule_serviceImpl();
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		// Created before the configuration checks, so the service exists even if init then throws.
		service=createService();
		
		String invokerName=props.getString(PN_INVOKER, null);
		if (invokerName==null)
			throw new UamsConfigurationException("not configured: "+PN_INVOKER);
		
		remoteInvoker=(UamsRemoteServiceInvoker)ctx.lookup(invokerName);
		if (remoteInvoker==null)
			throw new UamsOperationException("invoker not found: "+invokerName);
		
		serviceName=props.getString(PN_SERVICE_NAME, null);
		if (serviceName==null)
			throw new UamsConfigurationException("not configured: "+PN_SERVICE_NAME);
	}

	public void activate() throws UamsOperationException {
		super.activate();
		try
		{
			// Uses remoteInvoker and serviceName from init, so init must run first; the target
			// resolved here is reused by every request.
			m_target=remoteInvoker.getRemoteTarget(serviceName);
		}
		catch (UamsConfigurationException e)
		{
			throw e;
		}
	}

	public UamsModuleDescriptor introduce() {
		return null;
	}

	public void terminate() {

		// After this, getService returns null until init runs again.
		service=null;
		remoteInvoker=null;
	}
	

	
	public UamsService getService() {
		return service;
	}

}
