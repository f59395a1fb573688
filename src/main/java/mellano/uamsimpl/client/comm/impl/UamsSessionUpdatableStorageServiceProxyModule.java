/*
 * Forwards the session storage operations (listing names and objects, adding, reading, replacing
 * and removing objects, resetting idle time and bulk session updates) to a remote service. Each
 * operation puts its arguments in an Object array, tags the request with a method id from 0 to 8,
 * and passes it to one shared handleRequest. handleRequest sends the request through the invoker
 * to the target and turns the reply into a result or an exception. The module lifecycle supplies
 * that invoker and target: init reads configuration and looks up the invoker, activate resolves
 * the target by service name, and terminate releases the service and invoker. Requests therefore
 * depend on init and then activate having run.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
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
import mellano.uams.sessionctrl.UamsSessionUpdatableStorageService;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsSessionUpdatableStorageServiceRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSessionUpdatableStorageServiceResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.List;

public class UamsSessionUpdatableStorageServiceProxyModule extends UamsAbstractModule {

	private static final String timeLable = "Wed Nov 10 10:29:24 IST 2010";
	
	/**
	 * Configuration key naming the invoker entry looked up in the management context during init.
	 */
	static public final String PN_INVOKER="invoker.class";
	/**
	 * Configuration key for the remote service name resolved into m_target by activate.
	 */
	static public final String PN_SERVICE_NAME="servicename";

	//runtime values    
	protected UamsRemoteTarget m_target=null;
	/**
	 * Shared with the inner service; null before init and after terminate.
	 */
	protected UamsRemoteServiceInvoker remoteInvoker=null;
	protected String serviceName=null;
	protected UamsService service=null;
	
	/**
	 * Each method's id identifies its operation inside the request, in declaration order: getNames
	 * 0 through updateSessions 8. Reordering or reusing an id would route a call to a different
	 * operation.
	 */
	protected class UamsSessionUpdatableStorageServiceProxyModule_serviceImpl implements UamsSessionUpdatableStorageService, UamsService
	{
		/**
		 * A generic error response is logged and raised as UamsOperationException with code 3. A
		 * typed response flagged UAMS_FAILURE carries the failure as its payload: a UamsException
		 * payload is rethrown as is, and anything else is reduced to its string form under code 3.
		 * On success the payload is returned uncast, and each caller casts it.
		 */
		protected Object handleRequest(UamsSessionUpdatableStorageServiceRequest request)
			throws UamsException
		{
			
			UamsGenericResponse res = remoteInvoker.invoke(request, m_target);
			if (res instanceof UamsErrorResponse) {
				DebugLog.log("N/A", this, "handleRequest()", " UAMS FAILURE: " + ((UamsErrorResponse)res).getMessage());
				throw new UamsOperationException(3, ((UamsErrorResponse)res).getMessage());
			}
			UamsSessionUpdatableStorageServiceResponse response = (UamsSessionUpdatableStorageServiceResponse) res;
			if (response.UAMS_FAILURE)
			{
				Object exc = response.getResponse();
				if (exc instanceof UamsException)
					throw (UamsException)exc;
				throw new UamsOperationException(3, exc.toString());
			}
			return response.getResponse();
		}

		
		//from UamsSessionUpdatableStorageService
public UamsEnumeration getNames(Object session, String classname, long maxNumber)
		throws UamsNotActiveException, UamsException
{
	// The long limit is boxed as a Long because every argument travels in an Object array.
	Object[] params= new Object[]{session, classname, new Long(maxNumber)};
	UamsSessionUpdatableStorageServiceRequest req = new UamsSessionUpdatableStorageServiceRequest(params);
	req.setMethodId(0);
	try
	{
		// A payload that is not a UamsEnumeration throws ClassCastException here, which the last
		// catch turns into a RuntimeException.
		return (UamsEnumeration)handleRequest(req);
	}
	catch (UamsNotActiveException e)
	{
		throw e;
	}
	catch (UamsException e)
	{
		throw e;
	}
	catch (Exception e)
	{
		// Only the string form of the cause is kept, so callers cannot recover the original
		// exception type.
		throw new RuntimeException(e.toString());
	}
}

	//from UamsSessionUpdatableStorageService
public void removeObjects(Object session, String classname)
		throws UamsException
{
	Object[] params= new Object[]{session, classname};
	UamsSessionUpdatableStorageServiceRequest req = new UamsSessionUpdatableStorageServiceRequest(params);
	req.setMethodId(1);
	try
	{
		// The payload is discarded; success is signalled only by the absence of an exception.
		handleRequest(req);
	}
	catch (UamsException e)
	{
		throw e;
	}
	catch (Exception e)
	{
		throw new RuntimeException(e.toString());
	}
}

	//from UamsSessionUpdatableStorageService
public UamsObject getObject(Object session, String objectId)
		throws UamsNotFoundException, UamsNotActiveException,
			UamsException
{
	Object[] params= new Object[]{session, objectId};
	UamsSessionUpdatableStorageServiceRequest req = new UamsSessionUpdatableStorageServiceRequest(params);
	req.setMethodId(2);
	try
	{
		// Same pattern as getNames: the narrower UamsException subtypes are caught first and all
		// of them are rethrown unchanged.
		return (UamsObject)handleRequest(req);
	}
	catch (UamsNotFoundException e)
	{
		throw e;
	}
	catch (UamsNotActiveException e)
	{
		throw e;
	}
	catch (UamsException e)
	{
		throw e;
	}
	catch (Exception e)
	{
		throw new RuntimeException(e.toString());
	}
}

	//from UamsSessionUpdatableStorageService
public void removeObject(Object session, String objectId)
		throws UamsNotFoundException, UamsNotActiveException,
			UamsException
{
	Object[] params= new Object[]{session, objectId};
	UamsSessionUpdatableStorageServiceRequest req = new UamsSessionUpdatableStorageServiceRequest(params);
	req.setMethodId(3);
	try
	{
		handleRequest(req);
	}
	catch (UamsNotFoundException e)
	{
		throw e;
	}
	catch (UamsNotActiveException e)
	{
		throw e;
	}
	catch (UamsException e)
	{
		throw e;
	}
	catch (Exception e)
	{
		throw new RuntimeException(e.toString());
	}
}

	//from UamsSessionUpdatableStorageService
public void addObject(Object session, UamsObject object)
		throws UamsDuplicationException, UamsVerificationException,
			UamsNotActiveException, UamsException
{
	Object[] params= new Object[]{session, object};
	UamsSessionUpdatableStorageServiceRequest req = new UamsSessionUpdatableStorageServiceRequest(params);
	req.setMethodId(4);
	try
	{
		// For add, a duplicate or verification failure reported by the remote side arrives as the
		// matching UamsException subtype through handleRequest and is rethrown without wrapping.
		handleRequest(req);
	}
	catch (UamsDuplicationException e)
	{
		throw e;
	}
	catch (UamsVerificationException e)
	{
		throw e;
	}
	catch (UamsNotActiveException e)
	{
		throw e;
	}
	catch (UamsException e)
	{
		throw e;
	}
	catch (Exception e)
	{
		throw new RuntimeException(e.toString());
	}
}

	//from UamsSessionUpdatableStorageService
public UamsEnumeration getObjects(Object session, String classname, long maxNumber)
		throws UamsNotActiveException, UamsException
{
	Object[] params= new Object[]{session, classname, new Long(maxNumber)};
	UamsSessionUpdatableStorageServiceRequest req = new UamsSessionUpdatableStorageServiceRequest(params);
	req.setMethodId(5);
	try
	{
		return (UamsEnumeration)handleRequest(req);
	}
	catch (UamsNotActiveException e)
	{
		throw e;
	}
	catch (UamsException e)
	{
		throw e;
	}
	catch (Exception e)
	{
		throw new RuntimeException(e.toString());
	}
}

	//from UamsSessionUpdatableStorageService
public void setObject(Object session, UamsObject object)
		throws UamsNotFoundException, UamsVerificationException,
			UamsNotActiveException, UamsException
{
	Object[] params= new Object[]{session, object};
	UamsSessionUpdatableStorageServiceRequest req = new UamsSessionUpdatableStorageServiceRequest(params);
	req.setMethodId(6);
	try
	{
		// Replacing an object fails with UamsNotFoundException rather than creating it, as the
		// declared exceptions indicate.
		handleRequest(req);
	}
	catch (UamsNotFoundException e)
	{
		throw e;
	}
	catch (UamsVerificationException e)
	{
		throw e;
	}
	catch (UamsNotActiveException e)
	{
		throw e;
	}
	catch (UamsException e)
	{
		throw e;
	}
	catch (Exception e)
	{
		throw new RuntimeException(e.toString());
	}
}

	//from UamsSessionUpdatableStorageService
public void resetIdleTime(Object session, String objectId)
		throws UamsException
{
	Object[] params= new Object[]{session, objectId};
	UamsSessionUpdatableStorageServiceRequest req = new UamsSessionUpdatableStorageServiceRequest(params);
	req.setMethodId(7);
	try
	{
		handleRequest(req);
	}
	catch (UamsException e)
	{
		throw e;
	}
	catch (Exception e)
	{
		throw new RuntimeException(e.toString());
	}
}

	//from UamsSessionUpdatableStorageService
	public void updateSessions(@SuppressWarnings("rawtypes") List sessions)
    throws UamsException
{
	// The whole list goes as a single parameter, so one request carries every session update.
	Object[] params= new Object[]{sessions};
	UamsSessionUpdatableStorageServiceRequest req = new UamsSessionUpdatableStorageServiceRequest(params);
	req.setMethodId(8);
	try
	{
		handleRequest(req);
	}
	catch (UamsException e)
	{
		throw e;
	}
	catch (Exception e)
	{
		throw new RuntimeException(e.toString());
	}
}
	}
	

	protected UamsService createService() {
		return new UamsSessionUpdatableStorageServiceProxyModule_serviceImpl();
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		// Created before the configuration checks, so getService returns a service even if init
		// then fails.
		service=createService();
		
		String invokerName=props.getString(PN_INVOKER, null);
		if (invokerName==null)
			throw new UamsConfigurationException("not configured: "+PN_INVOKER);
		
		// A lookup that finds nothing raises an operation failure, while missing keys raise
		// configuration failures.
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
			// Depends on remoteInvoker and serviceName from init; the resolved target is kept and
			// reused for every later request.
			m_target=remoteInvoker.getRemoteTarget(serviceName);
		}
		catch (UamsConfigurationException e)
		{
			throw e;
		}
	}

	public UamsModuleDescriptor introduce() {
		// No module descriptor is supplied.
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
