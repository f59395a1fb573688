/*
 * Turns role-hierarchy queries into remote calls: the module's service object answers nothing
 * locally and forwards every call through a configured invoker. init reads the invoker and service
 * names from the configuration and looks the invoker up in the module context. activate then asks
 * that invoker for the remote target, so init must run before activate, and both must run before
 * any service call. Each service method packs its arguments into an Object array, tags the request
 * with a method id and hands it to handleRequest. handleRequest sends it, turns error or failure
 * replies into exceptions and returns the payload for the caller to cast.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.role.UamsRoleHierarchyService;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsRoleHierarchyServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsRoleHierarchyServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;


public class UamsRoleHierarchyServiceProxyModule extends UamsAbstractModule
{
	
	private static final String timeLable="Sun Dec 07 16:46:42 IST 2003";
	
	
	/**
	 * Key for the invoker's name in the module context; init throws UamsConfigurationException
	 * when it is absent and UamsOperationException when the lookup finds nothing.
	 */
	public static final String PN_INVOKER = "invoker.class";
	/**
	 * Key whose value activate passes to the invoker to resolve the remote target.
	 */
	public static final String PN_SERVICE_NAME = "servicename";

	/**
	 * Stays null until activate succeeds; every request is sent to whatever this holds at the
	 * moment of the call.
	 */
	protected UamsRemoteTarget m_target = null;
	protected UamsRemoteServiceInvoker remoteInvoker = null;
	protected String serviceName = null;
	protected UamsService service = null;


	/**
	 * Called from init; a subclass can override it to supply a different service object.
	 */
	protected UamsService createService()
	{
		return new UamsRoleHierarchyServiceProxyModule_serviceImpl();
	}


	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		// Built before the configuration checks, so getService returns this object even when init
		// goes on to throw.
		service = createService();

		String invokerName = props.getString(PN_INVOKER, null);
		if (invokerName == null)
		{
			throw new
			UamsConfigurationException("not configured: "+PN_INVOKER);
		}
		// The cast assumes the context entry is a UamsRemoteServiceInvoker; an entry of another
		// type fails here with ClassCastException.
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
		// Base activation runs first; the target is then resolved from the name stored by init,
		// since remoteInvoker and serviceName are still null if init has not completed.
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
	 * Drops the service and invoker; a service object obtained earlier reads remoteInvoker at each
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
	 * An inner class, so each call reads the outer module's remoteInvoker and m_target as they
	 * stand at that moment.
	 */
	protected class UamsRoleHierarchyServiceProxyModule_serviceImpl implements UamsRoleHierarchyService, UamsService
	{

		/**
		 * An UamsErrorResponse is logged and rethrown as UamsOperationException with code 3 and
		 * its message. Otherwise, when UAMS_FAILURE is set, a UamsException payload is rethrown
		 * unchanged and any other payload is wrapped with code 3 and its text.
		 */
		protected Object handleRequest(UamsRoleHierarchyServiceRequest request)
			throws UamsException
		{
			UamsGenericResponse res =
				remoteInvoker.invoke(request, m_target);
			if (res instanceof UamsErrorResponse)
			{
				DebugLog.log("N/A", this, "handleRequest()"," UAMS FAILURE: "+((UamsErrorResponse)res).getMessage());
				throw new UamsOperationException( 3,((UamsErrorResponse)res).getMessage());
			}
			// A reply of any other response type makes this cast throw ClassCastException, which
			// the public methods turn into RuntimeException.
			UamsRoleHierarchyServiceResponse response = (UamsRoleHierarchyServiceResponse)res;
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
		 * Id 0, with parameters in the order token, player object, role name; the payload is
		 * expected to be a Boolean.
		 */
		public boolean isInRole(java.lang.Object p_authToken
 ,mellano.uams.UamsRolePlayer p_player
 , String  p_roleName
)
															throws
															UamsException
		{
			Object[] params = new Object[3];
			params[0] = p_authToken;
			params[1] = p_player;
			params[2] = p_roleName;

			UamsRoleHierarchyServiceRequest req =
			        new UamsRoleHierarchyServiceRequest(params);
			req.setMethodId(0);

			try
			{
				// A payload that is not a Boolean raises ClassCastException and a null one
				// NullPointerException; both leave as RuntimeException with the original's text,
				// while UamsException passes through unchanged.
				return ((Boolean)handleRequest(req)).booleanValue();
			}
			catch(UamsException uamsEx)
			{
				throw uamsEx;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.toString());
			}

		}



		/**
		 * Id 1, with token and player object; the payload is cast to UamsEnumeration.
		 */
		public mellano.uams.UamsEnumeration getRoles(java.lang.Object p_authToken
 ,mellano.uams.UamsRolePlayer p_player
)
																							throws
																							UamsException
		{
			Object[] params = new Object[2];
			params[0] = p_authToken;
			params[1] = p_player;

			UamsRoleHierarchyServiceRequest req =
			        new UamsRoleHierarchyServiceRequest(params);
			req.setMethodId(1);

			try
			{
				return (mellano.uams.UamsEnumeration)handleRequest(req);
			}
			catch(UamsException uamsEx)
			{
				throw uamsEx;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.toString());
			}

		}



		/**
		 * Id 2; it matches id 1 except that the second parameter is the player's name string
		 * instead of the player object.
		 */
		public mellano.uams.UamsEnumeration getRoles(java.lang.Object p_authToken
 , String  p_playerName
)
																							throws
																							UamsException
		{
			Object[] params = new Object[2];
			params[0] = p_authToken;
			params[1] = p_playerName;

			UamsRoleHierarchyServiceRequest req =
			        new UamsRoleHierarchyServiceRequest(params);
			req.setMethodId(2);

			try
			{
				return (mellano.uams.UamsEnumeration)handleRequest(req);
			}
			catch(UamsException uamsEx)
			{
				throw uamsEx;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.toString());
			}

		}



		/**
		 * Id 3; the name-based counterpart of id 0, with parameters token, player name, role name
		 * and a Boolean payload.
		 */
		public boolean isInRole(java.lang.Object p_authToken
 , String  p_playerName
 , String  p_roleName
)
																						throws
																						UamsException
		{
			Object[] params = new Object[3];
			params[0] = p_authToken;
			params[1] = p_playerName;
			params[2] = p_roleName;

			UamsRoleHierarchyServiceRequest req =
			        new UamsRoleHierarchyServiceRequest(params);
			req.setMethodId(3);

			try
			{
				return ((Boolean)handleRequest(req)).booleanValue();
			}
			catch(UamsException uamsEx)
			{
				throw uamsEx;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.toString());
			}

		}





	}

	
}
