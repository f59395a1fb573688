/*
 * Turns session-attribute reads, writes and removals into remote calls: the module's service
 * object forwards every call through a configured invoker. init reads the invoker and service
 * names from the configuration and looks the invoker up in the module context. activate resolves
 * the remote target from the service name, so init, then activate, must precede any attribute
 * call. Each service method builds an Object array of its arguments, sets a method id from 0 to 3
 * and passes the request to handleRequest. handleRequest sends it to the shared target and maps
 * error and failure replies to exceptions. Each public method then narrows what escapes to the
 * UamsException types it declares, and anything else leaves as RuntimeException.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSessionAttributesService;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsSessionAttributesServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSessionAttributesServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;


public class UamsSessionAttributesServiceProxyModule extends UamsAbstractModule
{
	
	private static final String timeLable="Mon Feb 05 17:19:39 IST 2007";
	
	
	/**
	 * Names the context entry holding the invoker; a missing key gives UamsConfigurationException,
	 * an unknown name UamsOperationException.
	 */
	public static final String PN_INVOKER = "invoker.class";
	/**
	 * Its value identifies the remote service when activate asks the invoker for a target.
	 */
	public static final String PN_SERVICE_NAME = "servicename";

	/**
	 * Null until activate succeeds; requests use whatever this holds when they are sent.
	 */
	protected UamsRemoteTarget m_target = null;
	protected UamsRemoteServiceInvoker remoteInvoker = null;
	protected String serviceName = null;
	protected UamsService service = null;


	/**
	 * Called from init; overriding it lets a subclass return a different service object.
	 */
	protected UamsService createService()
	{
		return new UamsSessionAttributesServiceProxyModule_serviceImpl();
	}


	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		// Assigned before any configuration check, so a failing init still leaves a service in
		// place.
		service = createService();

		String invokerName = props.getString(PN_INVOKER, null);
		if (invokerName == null)
		{
			throw new
			UamsConfigurationException("not configured: "+PN_INVOKER);
		}
		// The context entry must be a UamsRemoteServiceInvoker, otherwise this cast throws
		// ClassCastException.
		remoteInvoker = (UamsRemoteServiceInvoker)ctx.lookup(invokerName);
		if (remoteInvoker == null)
		{
			throw new UamsOperationException("invoker not found: "+invokerName);
		}
		serviceName = props.getString(PN_SERVICE_NAME, null);
		if (serviceName == null)
		{
			throw new
			UamsConfigurationException("not configured: "+PN_SERVICE_NAME);
		}
	}

	public void activate() throws UamsOperationException
	{
		// The target lookup needs remoteInvoker and serviceName, which only init sets, so activate
		// fails with NullPointerException if init did not complete.
		super.activate();
		try
		{
			m_target = remoteInvoker.getRemoteTarget(serviceName);
		}
		catch(UamsConfigurationException cfg)
		{
			throw cfg;
		}
	}


	public UamsModuleDescriptor introduce()
	{
		return null;
	}


	/**
	 * Clears the service and invoker; service objects handed out earlier read remoteInvoker on
	 * every call, so their later calls no longer reach the remote side.
	 */
	public void terminate()
	{
		service = null;
		remoteInvoker = null;
	}


	public UamsService getService()
	{
		return service;
	}





	/**
	 * Inner class so every call sees the outer module's current remoteInvoker and m_target.
	 */
	protected class UamsSessionAttributesServiceProxyModule_serviceImpl implements UamsSessionAttributesService, UamsService
	{

		/**
		 * An UamsErrorResponse is logged and becomes UamsOperationException with code 3 and its
		 * message. A reply whose UAMS_FAILURE flag is set throws its payload when that is a
		 * UamsException, or else wraps the payload's text with code 3. Any other reply returns its
		 * payload uncast.
		 */
		protected Object handleRequest(UamsSessionAttributesServiceRequest request)
			throws UamsException
		{
			UamsGenericResponse res =
				remoteInvoker.invoke(request, m_target);
			if (res instanceof UamsErrorResponse)
			{
				DebugLog.log("N/A", this, "handleRequest()"," UAMS FAILURE: "+((UamsErrorResponse)res).getMessage());
				throw new UamsOperationException( 3,((UamsErrorResponse)res).getMessage());
			}
			// Any reply that is neither an error response nor this response type throws
			// ClassCastException here.
			UamsSessionAttributesServiceResponse response = (UamsSessionAttributesServiceResponse)res;
			if (response.UAMS_FAILURE)
			{
				Object failure = response.getResponse();
				if (failure instanceof UamsException)
				{
					throw (UamsException) failure;
				}
				else
				{
					throw new UamsOperationException(3,failure.toString());
				}
			}
			return response.getResponse();
		}





		/**
		 * Id 0, with parameters token, session id and the array of names to read; the payload is
		 * cast to an attribute array.
		 */
		public mellano.uams.sessionctrl.UamsSessionAttribute[] getAttributes(java.lang.Object p_authToken
 , String  p_sessionId
 , String [] p_attributeNames
)
																														throws
																														UamsSecurityException,
																														UamsIllegalArgumentException,
																														UamsNotFoundException,
																														UamsOperationException
		{
			Object[] params = new Object[3];
			params[0] = p_authToken;
			params[1] = p_sessionId;
			params[2] = p_attributeNames;

			UamsSessionAttributesServiceRequest req =
			        new UamsSessionAttributesServiceRequest(params);
			req.setMethodId(0);

			// The four declared exception types pass through unchanged. A UamsException of any
			// other type, such as one rebuilt from a failure reply, falls to the last clause, as
			// do cast failures, and leaves as RuntimeException carrying only its text.
			try
			{
				return (mellano.uams.sessionctrl.UamsSessionAttribute[])
handleRequest(req);
			}
			catch(UamsSecurityException securityEx)
			{
				throw securityEx;
			}
			catch(UamsIllegalArgumentException illegalArgEx)
			{
				throw illegalArgEx;
			}
			catch(UamsNotFoundException notFoundEx)
			{
				throw notFoundEx;
			}
			catch(UamsOperationException operationEx)
			{
				throw operationEx;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.toString());
			}

		}



		/**
		 * Id 1, with the same parameters as id 0; the payload is ignored, so a normal return only
		 * means no error or failure reply came back.
		 */
		public void removeAttributes(java.lang.Object p_authToken
 , String  p_sessionId
 , String [] p_attributeNames
)
																									throws
																									UamsSecurityException,
																									UamsIllegalArgumentException,
																									UamsNotFoundException,
																									UamsOperationException
		{
			Object[] params = new Object[3];
			params[0] = p_authToken;
			params[1] = p_sessionId;
			params[2] = p_attributeNames;

			UamsSessionAttributesServiceRequest req =
			        new UamsSessionAttributesServiceRequest(params);
			req.setMethodId(1);

			try
			{
				 handleRequest(req);
			}
			catch(UamsSecurityException securityEx)
			{
				throw securityEx;
			}
			catch(UamsIllegalArgumentException illegalArgEx)
			{
				throw illegalArgEx;
			}
			catch(UamsNotFoundException notFoundEx)
			{
				throw notFoundEx;
			}
			catch(UamsOperationException operationEx)
			{
				throw operationEx;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.toString());
			}

		}



		/**
		 * Id 2, with only token and session id and no name list; the payload is cast to an
		 * attribute array as with id 0.
		 */
		public mellano.uams.sessionctrl.UamsSessionAttribute[] getAttributes(java.lang.Object p_authToken
 , String  p_sessionId
)
																														throws
																														UamsSecurityException,
																														UamsIllegalArgumentException,
																														UamsNotFoundException,
																														UamsOperationException
		{
			Object[] params = new Object[2];
			params[0] = p_authToken;
			params[1] = p_sessionId;

			UamsSessionAttributesServiceRequest req =
			        new UamsSessionAttributesServiceRequest(params);
			req.setMethodId(2);

			try
			{
				return (mellano.uams.sessionctrl.UamsSessionAttribute[])
handleRequest(req);
			}
			catch(UamsSecurityException securityEx)
			{
				throw securityEx;
			}
			catch(UamsIllegalArgumentException illegalArgEx)
			{
				throw illegalArgEx;
			}
			catch(UamsNotFoundException notFoundEx)
			{
				throw notFoundEx;
			}
			catch(UamsOperationException operationEx)
			{
				throw operationEx;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.toString());
			}

		}



		/**
		 * Id 3; the third parameter carries the attribute objects themselves rather than names,
		 * and as with id 1 no payload is returned.
		 */
		public void setAttributes(java.lang.Object p_authToken
 , String  p_sessionId
 , mellano.uams.sessionctrl.UamsSessionAttribute[] p_attributes
)
																							throws
																							UamsSecurityException,
																							UamsIllegalArgumentException,
																							UamsNotFoundException,
																							UamsOperationException
		{
			Object[] params = new Object[3];
			params[0] = p_authToken;
			params[1] = p_sessionId;
			params[2] = p_attributes;

			UamsSessionAttributesServiceRequest req =
			        new UamsSessionAttributesServiceRequest(params);
			req.setMethodId(3);

			try
			{
				 handleRequest(req);
			}
			catch(UamsSecurityException securityEx)
			{
				throw securityEx;
			}
			catch(UamsIllegalArgumentException illegalArgEx)
			{
				throw illegalArgEx;
			}
			catch(UamsNotFoundException notFoundEx)
			{
				throw notFoundEx;
			}
			catch(UamsOperationException operationEx)
			{
				throw operationEx;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.toString());
			}

		}





	}

	
}
