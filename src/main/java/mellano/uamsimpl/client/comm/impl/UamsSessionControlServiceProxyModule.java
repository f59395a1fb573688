/*
 * Turns session-control operations (listing names and sessions, fetching one session, closing
 * sessions) into remote calls: the module's service object forwards each call through a configured
 * invoker. init looks the invoker up in the module context by its configured name and stores the
 * service name. activate uses both to obtain the remote target, so the order init, activate, then
 * service calls is required. Each operation fills an Object array, sets a method id from 0 to 4
 * and goes through handleRequest. handleRequest sends the request and converts error and failure
 * replies into exceptions. Each operation lets its declared UamsException types through and
 * rethrows every other exception as RuntimeException.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSessionControlService;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsSessionControlServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSessionControlServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;


public class UamsSessionControlServiceProxyModule extends UamsAbstractModule
{
	
	private static final String timeLable="Wed Apr 05 16:02:03 IDT 2006";
	
	
	/**
	 * Names the invoker entry in the module context; init rejects a missing key with
	 * UamsConfigurationException and an unknown name with UamsOperationException.
	 */
	public static final String PN_INVOKER = "invoker.class";
	/**
	 * The value is handed to the invoker in activate to obtain the target.
	 */
	public static final String PN_SERVICE_NAME = "servicename";

	/**
	 * Remains null until activate succeeds; each request goes to its value at send time.
	 */
	protected UamsRemoteTarget m_target = null;
	protected UamsRemoteServiceInvoker remoteInvoker = null;
	protected String serviceName = null;
	protected UamsService service = null;


	/**
	 * Invoked by init; a subclass may override it to provide another service object.
	 */
	protected UamsService createService()
	{
		return new UamsSessionCtrlAdminServiceProxyModule_serviceImpl();
	}


	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		// Set ahead of the checks below, so getService still returns it after a failed init.
		service = createService();

		String invokerName = props.getString(PN_INVOKER, null);
		if (invokerName == null)
		{
			throw new
			UamsConfigurationException("not configured: "+PN_INVOKER);
		}
		// Throws ClassCastException if the context entry is not a UamsRemoteServiceInvoker.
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
		// remoteInvoker and serviceName come from init, so this lookup only works after init has
		// finished.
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
	 * Clears the service and invoker; an earlier-obtained service object reads remoteInvoker per
	 * call, so its calls after this no longer reach the remote side.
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
	 * Inner class, so calls read the module's remoteInvoker and m_target at call time.
	 */
	protected class UamsSessionCtrlAdminServiceProxyModule_serviceImpl implements UamsSessionControlService, UamsService
	{

		/**
		 * An UamsErrorResponse is logged and rethrown as UamsOperationException with code 3. When
		 * a reply's UAMS_FAILURE flag is set, a UamsException payload is thrown as is and any
		 * other payload is wrapped with code 3 and its text. Otherwise the payload is returned for
		 * the caller to cast.
		 */
		protected Object handleRequest(UamsSessionControlServiceRequest request)
			throws UamsException
		{
			UamsGenericResponse res =
				remoteInvoker.invoke(request, m_target);
			if (res instanceof UamsErrorResponse)
			{
				DebugLog.log("N/A", this, "handleRequest()"," UAMS FAILURE: "+((UamsErrorResponse)res).getMessage());
				throw new UamsOperationException( 3,((UamsErrorResponse)res).getMessage());
			}
			// A reply of any other response type throws ClassCastException here, which the calling
			// method turns into RuntimeException.
			UamsSessionControlServiceResponse response = (UamsSessionControlServiceResponse)res;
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
		 * Id 0, with parameters token, session type and result limit; the payload is cast to
		 * UamsEnumeration.
		 */
		public mellano.uams.UamsEnumeration getNames(java.lang.Object p_authToken
 , String  p_sessionType
 , int  p_maxResults
)
																					throws
																					UamsSecurityException,
																					UamsOperationException
		{
			Object[] params = new Object[3];
			params[0] = p_authToken;
			params[1] = p_sessionType;
			// The array holds only objects, so the limit is boxed: a p_maxResults of 100 travels
			// as Integer 100.
			params[2] = new Integer(p_maxResults);

			UamsSessionControlServiceRequest req =
			        new UamsSessionControlServiceRequest(params);
			req.setMethodId(0);

			// Only the two declared types pass through; any other UamsException from a failure
			// reply, or a cast failure, leaves as RuntimeException carrying just its text.
			try
			{
				return (mellano.uams.UamsEnumeration)handleRequest(req);
			}
			catch(UamsSecurityException securityEx)
			{
				throw securityEx;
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
		 * Id 1, with token and session type; the payload is ignored, so returning normally only
		 * means no error or failure reply came back.
		 */
		public void closeSessions(java.lang.Object p_authToken
 , String  p_sessionType
)
																							throws
																							UamsSecurityException,
																							UamsOperationException
		{
			Object[] params = new Object[2];
			params[0] = p_authToken;
			params[1] = p_sessionType;

			UamsSessionControlServiceRequest req =
			        new UamsSessionControlServiceRequest(params);
			req.setMethodId(1);

			try
			{
				 handleRequest(req);
			}
			catch(UamsSecurityException securityEx)
			{
				throw securityEx;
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
		 * Id 2, with token and session id; unlike ids 0, 1 and 3 it also lets
		 * UamsNotFoundException through unchanged.
		 */
		public mellano.uams.sessionctrl.UamsSession getSession(java.lang.Object p_authToken
 , String  p_sessionId
)
																										throws
																										UamsSecurityException,
																										UamsOperationException,
																										UamsNotFoundException
		{
			Object[] params = new Object[2];
			params[0] = p_authToken;
			params[1] = p_sessionId;

			UamsSessionControlServiceRequest req =
			        new UamsSessionControlServiceRequest(params);
			req.setMethodId(2);

			try
			{
				return (mellano.uams.sessionctrl.UamsSession)handleRequest(req);
			}
			catch(UamsSecurityException securityEx)
			{
				throw securityEx;
			}
			catch(UamsOperationException operationEx)
			{
				throw operationEx;
			}
			catch(UamsNotFoundException notFoundEx)
			{
				throw notFoundEx;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.toString());
			}

		}



		/**
		 * Id 3; its parameters match id 0, including the boxed limit, but it sends a different id,
		 * and the payload is cast to UamsEnumeration.
		 */
		public mellano.uams.UamsEnumeration getSessions(java.lang.Object p_authToken
 , String  p_sessionType
 , int  p_maxResults
)
																															throws
																															UamsSecurityException,
																															UamsOperationException
		{
			Object[] params = new Object[3];
			params[0] = p_authToken;
			params[1] = p_sessionType;
			params[2] = new Integer(p_maxResults);

			UamsSessionControlServiceRequest req =
			        new UamsSessionControlServiceRequest(params);
			req.setMethodId(3);

			try
			{
				return (mellano.uams.UamsEnumeration)handleRequest(req);
			}
			catch(UamsSecurityException securityEx)
			{
				throw securityEx;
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
		 * Id 4, with token and session id; the payload is ignored, and security, operation and
		 * not-found exceptions pass through unchanged.
		 */
		public void closeSession(java.lang.Object p_authToken
 , String  p_sessionId
)
																										throws
																										UamsSecurityException,
																										UamsOperationException,
																										UamsNotFoundException
		{
			Object[] params = new Object[2];
			params[0] = p_authToken;
			params[1] = p_sessionId;

			UamsSessionControlServiceRequest req =
			        new UamsSessionControlServiceRequest(params);
			req.setMethodId(4);

			try
			{
				 handleRequest(req);
			}
			catch(UamsSecurityException securityEx)
			{
				throw securityEx;
			}
			catch(UamsOperationException operationEx)
			{
				throw operationEx;
			}
			catch(UamsNotFoundException notFoundEx)
			{
				throw notFoundEx;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.toString());
			}

		}





	}

	
}
