package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsEncryptionServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsEncryptionServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * A proxy module for a remote UamsEncryptionService implementation.
 * Clients of this module should get an instance of type UamsEncryptionService by means of the
 * <code>#getService</code> method
 * Configuration Definitions:
 * invoker.class: name under which the remote invoker is looked up in the module context
 * servicename: name of the remote service
 */
public class UamsEncryptionServiceProxyModule extends UamsAbstractModule
{
	private static final String timeLable = "Thu Apr 21 19:20:03 IDT 2005";
	/** property name for a local lookup of a remote invoker. */
	public static final String PN_INVOKER = "invoker.class";
	/** property name for remote servie name. */
	public static final String PN_SERVICE_NAME = "servicename";
		/** remote target used by the invoker. */
	protected UamsRemoteTarget m_target = null;
	/** remote invoker used to communicate with the remote server. */
	protected UamsRemoteServiceInvoker remoteInvoker = null;
	/** remote service name. */
	protected String serviceName = null;
	/** service implementation. */
	protected UamsService service = null;

	/** create service implementation.
	 * can be overridden to supply a different service implementation.
	 * */
	protected UamsService createService()
	{
		// The inner instance reads remoteInvoker and m_target from this module at each call, so it
		// needs init and activate to have run.
		return new UamsEncryptionServiceProxyModule_serviceImpl();
	}

	public UamsEncryptionServiceProxyModule()
	{ }

	/**
	 * provide module's runtime environment.
	 * creates the service and resolves the remote invoker and service name from the configuration.
	 * @param ctx module's management context
	 * @param props configuraion properties - see class description above
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
		{
			// The service is set before the checks below, so it exists even if init then throws.
			service = createService();
			String invokerName = props.getString(PN_INVOKER,null);
			if(invokerName == null)
				throw new UamsConfigurationException("not configured: "+PN_INVOKER);
			remoteInvoker = (UamsRemoteServiceInvoker)ctx.lookup(invokerName);
			if(remoteInvoker == null)
				throw new UamsOperationException("invoker not found: "+invokerName);
			serviceName = props.getString(PN_SERVICE_NAME,null);
			if(serviceName == null)
				throw new UamsConfigurationException("not configured: "+PN_SERVICE_NAME);
		}

	/**
	 * activate this module.
	 * service remote target is fetched here.
	 * @throws UamsOperationException if the module can not be activated  **/
	public void activate()
		throws UamsOperationException
			{
				super.activate();
				try
					{
						// A configuration failure while resolving the target is rethrown
						// unchanged, and m_target keeps its previous value.
						m_target = remoteInvoker.getRemoteTarget(serviceName);
					}
				catch(UamsConfigurationException e)
					{
						throw e;
					}
		}

	/**
	 * Introduce this module.
	 * @return always null**/
	public UamsModuleDescriptor introduce()
		{
			return null;
		}
	
	/** 
	 * terminate this module.
	 * releases the service and the remote invoker.
	 */
	public void terminate() {service = null; remoteInvoker = null;}


	/**
	 * obtain service object.
	 * @return actual service implementation
	 * */
	public UamsService getService() { return service;}

	/** actual implementation of the encapsulated service; forwards each call to the remote target **/
	protected class UamsEncryptionServiceProxyModule_serviceImpl implements UamsEncryptionService, UamsService
		{
			/**
			 * Uses the same failure mapping as the data manager proxy. Error responses and
			 * non-exception failure payloads become UamsOperationException with code 3, and remote
			 * UamsException objects are rethrown as they are.
			 */
			protected Object handleRequest(UamsEncryptionServiceRequest request)
				throws UamsException
					{
						UamsGenericResponse res = remoteInvoker.invoke(request, m_target);
						if(res instanceof UamsErrorResponse)
							{
								DebugLog.log("N/A",this,"handleRequest()"," UAMS FAILURE: "+((UamsErrorResponse)res).getMessage());
								throw new UamsOperationException(3,((UamsErrorResponse)res).getMessage());
							}
						UamsEncryptionServiceResponse response = (UamsEncryptionServiceResponse)res;
						if(response.UAMS_FAILURE)
							{
								Object exc=response.getResponse();
								if(exc instanceof UamsException)
									{
										throw (UamsException)exc;
									}
								else
									throw new UamsOperationException(3, exc.toString());
							}
						return response.getResponse();
					}
			public boolean isEncrypted(Object context, String key, String password)
			 throws UamsSecurityException, UamsOperationException
			 	{
			 		Object[] params=new Object[3];
					params[0]=context;
					params[1]=key;
					params[2]=password;
			 		UamsEncryptionServiceRequest req=new UamsEncryptionServiceRequest(params);
			 		// Only UamsSecurityException and UamsOperationException pass through. Any
			 		// other UamsException from handleRequest falls to the generic catch and is
			 		// rethrown as RuntimeException.
			 		req.setMethodId(0);
					try
						{
							// A null or non-Boolean result fails on the cast or unboxing and
							// surfaces as RuntimeException.
							return ((Boolean)handleRequest(req)).booleanValue();
						}
					catch(UamsSecurityException e)
						{
							throw e;
						}
					catch(UamsOperationException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			public byte[] decryptMsg(Object context, String msg, String password)
			 throws UamsSecurityException, UamsOperationException
			 	{
			 		Object[] params=new Object[3];
					params[0]=context;
					params[1]=msg;
					params[2]=password;
			 		UamsEncryptionServiceRequest req=new UamsEncryptionServiceRequest(params);
			 		// The id and argument order (context, msg, password) must match what the
			 		// receiving side decodes for decryption.
			 		req.setMethodId(1);
					try
						{
							return (byte[])handleRequest(req);
						}
					catch(UamsSecurityException e)
						{
							throw e;
						}
					catch(UamsOperationException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			public String encryptMsg(Object context, String key, byte[] msg)
			 throws UamsSecurityException, UamsOperationException
			 	{
			 		Object[] params=new Object[3];
					params[0]=context;
					params[1]=key;
					// The message bytes are placed in the parameter array as given; this method
					// does not copy or encode them.
					params[2]=msg;
			 		UamsEncryptionServiceRequest req=new UamsEncryptionServiceRequest(params);
			 		// Ids 0 to 2 identify the three operations of this service.
			 		req.setMethodId(2);
					try
						{
							return (String)handleRequest(req);
						}
					catch(UamsSecurityException e)
						{
							throw e;
						}
					catch(UamsOperationException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
		}
}
