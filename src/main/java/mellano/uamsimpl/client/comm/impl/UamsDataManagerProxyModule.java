/*
 * Exposes a data-manager service whose calls are all carried out by a remote server through a
 * pluggable invoker. init creates the service object, looks up the invoker in the module context
 * and reads the remote service name; activate then asks the invoker for the remote target. Each
 * service method packs its arguments into an Object array, tags the request with a numeric method
 * id and passes it to handleRequest. handleRequest reads the shared outer fields remoteInvoker and
 * m_target, so service calls rely on init and activate having run, and terminate clears the
 * invoker again.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsDataManager;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsDataManagerRequest;
import mellano.uamsimpl.shared.comm.impl.UamsDataManagerResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * A proxy module for a remote UamsDataManager implementation.
 * Clients of this module should get an instance of type UamsDataManager by means of the
 * <code>#getService</code> method
 * Configuration Definitions:
 * invoker.class: name under which the remote invoker is looked up in the module context
 * servicename: name of the remote service
 */
public class UamsDataManagerProxyModule extends UamsAbstractModule
{
	private static final String timeLable = "Mon Dec 08 16:09:33 IST 2003";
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
		// Called from init before any configuration check, so getService returns this object even
		// when init later fails. Being an inner class, it reads the outer module's invoker and
		// target on every call.
		return new UamsDataManagerProxyModule_serviceImpl();
	}

	/**
	 * Leaves every field null; nothing is usable until init and activate have run.
	 */
	public UamsDataManagerProxyModule()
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
			// Created first, so the service exists regardless of whether the checks below succeed.
			service = createService();
			// A null default makes a missing property detectable here rather than at the first
			// remote call.
			String invokerName = props.getString(PN_INVOKER,null);
			if(invokerName == null)
				throw new UamsConfigurationException("not configured: "+PN_INVOKER);
			// The configured value is a lookup name in the module context, not a class to
			// instantiate; the result is cast, so an object of another type fails here with a
			// ClassCastException.
			remoteInvoker = (UamsRemoteServiceInvoker)ctx.lookup(invokerName);
			if(remoteInvoker == null)
				throw new UamsOperationException("invoker not found: "+invokerName);
			// Only checked for presence; activate is where the name is resolved to a remote
			// target.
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
				// Runs the base activation before contacting the invoker, so a failure in the base
				// step leaves m_target unset.
				super.activate();
				try
					{
						// Until this succeeds m_target stays null, and every proxied call passes
						// that null target to the invoker.
						m_target = remoteInvoker.getRemoteTarget(serviceName);
					}
				catch(UamsConfigurationException e)
					{
						// Rethrown unchanged; other exceptions from getRemoteTarget propagate
						// without passing through this catch.
						throw e;
					}
		}

	/**
	 * Introduce this module.
	 * @return always null**/
	public UamsModuleDescriptor introduce()
		{
			// Returns no descriptor; callers must cope with null.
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
	protected class UamsDataManagerProxyModule_serviceImpl implements UamsDataManager, UamsService
		{
			/**
			 * Shared by all proxy methods and handles two failure paths. A transport-level
			 * UamsErrorResponse is logged and turned into UamsOperationException with code 3 and
			 * the error text. Otherwise the response's UAMS_FAILURE flag decides whether the
			 * payload is a result or a failure.
			 */
			protected Object handleRequest(UamsDataManagerRequest request)
				throws UamsException
					{
						UamsGenericResponse res = remoteInvoker.invoke(request, m_target);
						if(res instanceof UamsErrorResponse)
							{
								DebugLog.log("N/A",this,"handleRequest()"," UAMS FAILURE: "+((UamsErrorResponse)res).getMessage());
								throw new UamsOperationException(3,((UamsErrorResponse)res).getMessage());
							}
						// Any non-error response is assumed to be a UamsDataManagerResponse;
						// another type throws ClassCastException, which the calling method wraps
						// in a RuntimeException.
						UamsDataManagerResponse response = (UamsDataManagerResponse)res;
						// On failure the payload carries the server-side problem, not a result.
						if(response.UAMS_FAILURE)
							{
								Object exc=response.getResponse();
								// A UamsException payload is rethrown as the same object, so
								// callers can catch the specific subtype the server raised. Any
								// other payload is reduced to its toString text under code 3.
								if(exc instanceof UamsException)
									{
										throw (UamsException)exc;
									}
								else
									throw new UamsOperationException(3, exc.toString());
							}
						// Returned uncast; each caller casts to its own declared return type.
						return response.getResponse();
					}
			/**
			 * Id 0 with an empty params array. The catch order rethrows UamsException untouched;
			 * any other exception, such as a ClassCastException if the payload is not a String[],
			 * becomes a RuntimeException carrying only the original's toString text, without the
			 * cause.
			 */
			public String[] getTypes()
			 throws UamsException
			 	{
			 		Object[] params=new Object[0];
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(0);
					try
						{
							return (String[])handleRequest(req);
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 1. The int flags are boxed to Integer because params is an Object array; the four
			 * newObject overloads use ids 1, 10, 11 and 14, and the id is what tells them apart in
			 * the request.
			 */
			public UamsObject newObject(Object context, String name, UamsObjectSpec spec, int flags)
			 throws UamsIllegalArgumentException, UamsException
			 	{
			 		Object[] params=new Object[4];
					params[0]=context;
					params[1]=name;
					params[2]=spec;
					params[3]=new Integer(flags);
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(1);
					try
						{
							return (UamsObject)handleRequest(req);
						}
					catch(UamsIllegalArgumentException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 2. The long offset is boxed as Long and the count as Integer; position order is
			 * context, name, offset, count, the same layout getNames (id 5) uses with a different
			 * id.
			 */
			public UamsEnumeration getObjects(Object context, String name, long offset, int count)
			 throws UamsNotActiveException, UamsException
			 	{
			 		Object[] params=new Object[4];
					params[0]=context;
					params[1]=name;
					params[2]=new Long(offset);
					params[3]=new Integer(count);
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(2);
					try
						{
							return (UamsEnumeration)handleRequest(req);
						}
					catch(UamsNotActiveException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 3. The payload of a successful reply is ignored; only a failure response affects
			 * the caller, through the rethrown exceptions.
			 */
			public void addObject(Object context, UamsObject object, int flags)
			 throws UamsDuplicationException, UamsVerificationException, UamsNotActiveException, UamsException
			 	{
			 		Object[] params=new Object[3];
					params[0]=context;
					params[1]=object;
					params[2]=new Integer(flags);
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(3);
					try
						{
							handleRequest(req);
						}
					catch(UamsDuplicationException e)
						{
							throw e;
						}
					catch(UamsVerificationException e)
						{
							throw e;
						}
					catch(UamsNotActiveException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 4; the single-object lookup without a view, while id 12 is the overload that
			 * appends a view at index 3.
			 */
			public UamsObject getObject(Object context, String name, int flags)
			 throws UamsNotFoundException, UamsNotActiveException, UamsException
			 	{
			 		Object[] params=new Object[3];
					params[0]=context;
					params[1]=name;
					params[2]=new Integer(flags);
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(4);
					try
						{
							return (UamsObject)handleRequest(req);
						}
					catch(UamsNotFoundException e)
						{
							throw e;
						}
					catch(UamsNotActiveException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 5. The same four arguments as getObjects; only the method id differs, so swapping
			 * the two ids would silently swap the operations.
			 */
			public UamsEnumeration getNames(Object context, String name, long offset, int count)
			 throws UamsNotActiveException, UamsException
			 	{
			 		Object[] params=new Object[4];
					params[0]=context;
					params[1]=name;
					params[2]=new Long(offset);
					params[3]=new Integer(count);
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(5);
					try
						{
							return (UamsEnumeration)handleRequest(req);
						}
					catch(UamsNotActiveException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 6. The payload is unboxed from Integer; a null payload would throw
			 * NullPointerException here, which the generic catch turns into a RuntimeException.
			 */
			public int getTypeCount()
			 throws UamsException
			 	{
			 		Object[] params=new Object[0];
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(6);
					try
						{
							return ((Integer)handleRequest(req)).intValue();
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 7. This getObjects overload adds the view at index 4 after the same four values
			 * as id 2.
			 */
			public UamsEnumeration getObjects(Object context, String name, long offset, int count, UamsObjectView view)
			 throws UamsNotActiveException, UamsException
			 	{
			 		Object[] params=new Object[5];
					params[0]=context;
					params[1]=name;
					params[2]=new Long(offset);
					params[3]=new Integer(count);
					params[4]=view;
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(7);
					try
						{
							return (UamsEnumeration)handleRequest(req);
						}
					catch(UamsNotActiveException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 8. A single-element params array; the result is unboxed like getTypeCount, and an
			 * unknown type surfaces only if the server sends back a UamsNotFoundException.
			 */
			public int getTypeId(String typeName)
			 throws UamsNotFoundException, UamsException
			 	{
			 		Object[] params=new Object[1];
					params[0]=typeName;
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(8);
					try
						{
							return ((Integer)handleRequest(req)).intValue();
						}
					catch(UamsNotFoundException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 9. As with addObject, the reply payload is discarded on success.
			 */
			public void removeObject(Object context, String name, int flags)
			 throws UamsNotFoundException, UamsNotActiveException, UamsException
			 	{
			 		Object[] params=new Object[3];
					params[0]=context;
					params[1]=name;
					params[2]=new Integer(flags);
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(9);
					try
						{
							handleRequest(req);
						}
					catch(UamsNotFoundException e)
						{
							throw e;
						}
					catch(UamsNotActiveException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 10. Note the order flags then view at indices 2 and 3, with no spec.
			 */
			public UamsObject newObject(Object context, String name, int flags, UamsObjectView view)
			 throws UamsIllegalArgumentException, UamsException
			 	{
			 		Object[] params=new Object[4];
					params[0]=context;
					params[1]=name;
					params[2]=new Integer(flags);
					params[3]=view;
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(10);
					try
						{
							return (UamsObject)handleRequest(req);
						}
					catch(UamsIllegalArgumentException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 11. This overload carries all five values: context, name, spec, boxed flags and
			 * view.
			 */
			public UamsObject newObject(Object context, String name, UamsObjectSpec spec, int flags, UamsObjectView view)
			 throws UamsIllegalArgumentException, UamsException
			 	{
			 		Object[] params=new Object[5];
					params[0]=context;
					params[1]=name;
					params[2]=spec;
					params[3]=new Integer(flags);
					params[4]=view;
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(11);
					try
						{
							return (UamsObject)handleRequest(req);
						}
					catch(UamsIllegalArgumentException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 12. The view goes at index 3 after the boxed flags.
			 */
			public UamsObject getObject(Object context, String name, int flags, UamsObjectView view)
			 throws UamsNotFoundException, UamsNotActiveException, UamsException
			 	{
			 		Object[] params=new Object[4];
					params[0]=context;
					params[1]=name;
					params[2]=new Integer(flags);
					params[3]=view;
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(12);
					try
						{
							return (UamsObject)handleRequest(req);
						}
					catch(UamsNotFoundException e)
						{
							throw e;
						}
					catch(UamsNotActiveException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 13. It shares addObject's array layout of context, object and flags; only the id
			 * and the exceptions rethrown differ.
			 */
			public void setObject(Object context, UamsObject object, int flags)
			 throws UamsNotFoundException, UamsVerificationException, UamsNotActiveException, UamsException
			 	{
			 		Object[] params=new Object[3];
					params[0]=context;
					params[1]=object;
					params[2]=new Integer(flags);
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(13);
					try
						{
							handleRequest(req);
						}
					catch(UamsNotFoundException e)
						{
							throw e;
						}
					catch(UamsVerificationException e)
						{
							throw e;
						}
					catch(UamsNotActiveException e)
						{
							throw e;
						}
					catch(UamsException e)
						{
							throw e;
						}
					catch(Exception genEx)
						{
							throw new RuntimeException(genEx.toString());
						}
			 	}
			/**
			 * Id 14. This is the shortest newObject form, three values with neither spec nor view.
			 */
			public UamsObject newObject(Object context, String name, int flags)
			 throws UamsIllegalArgumentException, UamsException
			 	{
			 		Object[] params=new Object[3];
					params[0]=context;
					params[1]=name;
					params[2]=new Integer(flags);
			 		UamsDataManagerRequest req=new UamsDataManagerRequest(params);
			 		req.setMethodId(14);
					try
						{
							return (UamsObject)handleRequest(req);
						}
					catch(UamsIllegalArgumentException e)
						{
							throw e;
						}
					catch(UamsException e)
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
