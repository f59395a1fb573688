package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsSystemPropertiesReaderRequest;
import mellano.uamsimpl.shared.comm.impl.UamsSystemPropertiesReaderResponse;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * Module for UamsSystemPropertiesReader network message exchange.
 * 
 */
public class UamsSystemPropertiesReaderProxyModule extends UamsAbstractModule
{
	/**
	 * Client-side proxy for the remote reader. Each getter packs its arguments, tags the request
	 * with a method ID and sends it through the outer module's invoker and target.
	 */
	protected class UamsSystemPropertiesReaderProxyModule_serviceImpl implements UamsSystemPropertiesReader, UamsService
	{
		/**
		 * There are two failure paths: an error response from the transport, and a typed response
		 * whose failure flag is set. Both end as UamsOperationException with code 3, except a
		 * UamsException carried in the response, which is rethrown unchanged.
		 */
		protected Object handleRequest(UamsSystemPropertiesReaderRequest request) throws UamsException {
			UamsGenericResponse res = remoteInvoker.invoke(request, m_target);
			if (res instanceof mellano.uamsimpl.shared.comm.generic.UamsErrorResponse) {
				DebugLog.log("N/A", this, "handleRequest()"," UAMS FAILURE: " + ((UamsErrorResponse)res).getMessage());
				throw new mellano.uams.UamsOperationException(3,
							((UamsErrorResponse)res).getMessage());
			}
			UamsSystemPropertiesReaderResponse response = (UamsSystemPropertiesReaderResponse) res;
			// On failure the payload is the server's exception object, not a value.
			if (response.UAMS_FAILURE) {
				Object exc = response.getResponse();
				if (exc instanceof UamsException)
					throw (UamsException)exc; 
				throw new mellano.uams.UamsOperationException(3,
	 						exc.toString());
			}
			return response.getResponse();
		}

		/**
		 * Queries for boolean array identified by key, return defaultValue
		 * if value was not found.
		 */
		public boolean[] getBooleanArray(Object context, String key,
						boolean[] defaultValue) {
			// The argument positions (context, key, default) and the method ID must match what the
			// receiving side expects for this request type. Reordering either one breaks the call.
			Object[] params=new Object[3];
			params[0]=context;
			params[1]=key;
			params[2]=defaultValue;
			UamsSystemPropertiesReaderRequest req = new UamsSystemPropertiesReaderRequest(params);
			// IDs 0 to 9 follow the declaration order of the getters here. Each ID selects one
			// reader method on the remote side.
			req.setMethodId(0);
			try {
				return (boolean[])handleRequest(req);
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		/**
		 * Queries for boolean value identified by key, return defaultValue
		 * if value was not found.
		 */
		public boolean getBoolean(Object context, String key, boolean defaultValue) {
			Object[] params=new Object[3];
			params[0]=context;
			params[1]=key;
			// Primitives are boxed for the params array. The result is unboxed inside the try, so
			// a null or wrongly typed reply also ends as a RuntimeException.
			params[2]=new Boolean(defaultValue);
			UamsSystemPropertiesReaderRequest req = new UamsSystemPropertiesReaderRequest(params);
			req.setMethodId(1);
			try {
				return (Boolean)handleRequest(req);
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		/**
		 * Queries for Object array identified by key, return defaultValue
		 * if value was not found.
		 */
		public Object[] getObjectArray(Object context, String key,
						Object[] defaultValue) {
			Object[] params=new Object[3];
			params[0]=context;
			params[1]=key;
			params[2]=defaultValue;
			UamsSystemPropertiesReaderRequest req = new UamsSystemPropertiesReaderRequest(params);
			req.setMethodId(2);
			try {
				return (Object[])handleRequest(req);
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		/**
		 * Queries for string value identified by key, return defaultValue
		 * if value was not found.
		 */
		public String getString(Object context, String key, String defaultValue) {
			Object[] params=new Object[3];
			params[0]=context;
			params[1]=key;
			params[2]=defaultValue;
			UamsSystemPropertiesReaderRequest req = new UamsSystemPropertiesReaderRequest(params);
			req.setMethodId(3);
			try {
				return (String)handleRequest(req);
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		/**
		 * Queries for String array identified by key, return defaultValue
		 * if value was not found.
		 */
		public String[] getStringArray(Object context, String key,
						String[] defaultValue) {
			Object[] params=new Object[3];
			params[0]=context;
			params[1]=key;
			params[2]=defaultValue;
			UamsSystemPropertiesReaderRequest req = new UamsSystemPropertiesReaderRequest(params);
			req.setMethodId(4);
			try {
				return (String[])handleRequest(req);
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		/**
		 * Queries for int array identified by key, return defaultValue
		 * if value was not found.
		 */
		public int[] getIntArray(Object context, String key, int[] defaultValue) {
			Object[] params=new Object[3];
			params[0]=context;
			params[1]=key;
			params[2]=defaultValue;
			UamsSystemPropertiesReaderRequest req = new UamsSystemPropertiesReaderRequest(params);
			req.setMethodId(5);
			try {
				return (int[])handleRequest(req);
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		/**
		 * Queries for integer value identified by key, return defaultValue
		 * if value was not found.
		 */
		public int getInt(Object context, String key, int defaultValue) {
			Object[] params=new Object[3];
			params[0]=context;
			params[1]=key;
			params[2]=new Integer(defaultValue);
			UamsSystemPropertiesReaderRequest req = new UamsSystemPropertiesReaderRequest(params);
			req.setMethodId(6);
			try {
				return (Integer)handleRequest(req);
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		/**
		 * Queries for object value identified by key, return defaultValue
		 * if value was not found.
		 */
		public Object getObject(Object context, String key, Object defaultValue) {
			Object[] params=new Object[3];
			params[0]=context;
			params[1]=key;
			params[2]=defaultValue;
			UamsSystemPropertiesReaderRequest req = new UamsSystemPropertiesReaderRequest(params);
			req.setMethodId(7);
			try {
				return handleRequest(req);
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		/**
		 * Queries for float value identified by key, return defaultValue
		 * if value was not found.
		 */
		public float getFloat(Object context, String key, float defaultValue) {
			Object[] params=new Object[3];
			params[0]=context;
			params[1]=key;
			params[2]=new Float(defaultValue);
			UamsSystemPropertiesReaderRequest req = new UamsSystemPropertiesReaderRequest(params);
			req.setMethodId(8);
			try {
				return (Float)handleRequest(req);
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

		/**
		 * Queries for float array identified by key, return defaultValue
		 * if value was not found.
		 */
		public float[] getFloatArray(Object context, String key,
						float[] defaultValue) {
			Object[] params=new Object[3];
			params[0]=context;
			params[1]=key;
			params[2]=defaultValue;
			UamsSystemPropertiesReaderRequest req = new UamsSystemPropertiesReaderRequest(params);
			req.setMethodId(9);
			try {
				return (float[])handleRequest(req);
			}catch(Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

	}

	/**
	 * Dont change it	
	 */
	private static final String timeLable = "Thu Aug 14 18:05:52 IDT 2003";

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

	protected UamsRemoteTarget m_target = null;
	protected UamsRemoteServiceInvoker remoteInvoker = null;
	protected String serviceName = null;

	protected UamsService service = null;

	/**
	 * Creates UamsSystemPropertiesReader implements UamsService interface
	 */
	protected UamsService createService() {
		return new mellano.uamsimpl.client.comm.impl.UamsSystemPropertiesReaderProxyModule.UamsSystemPropertiesReaderProxyModule_serviceImpl();
	}

	/**
	 * Initializes the module, invoker and service name are mandatory.
	 * 
	 * @param ctx module manager context.
	 * @param props configuration properties.
	 * @exception UamsOperationException module initialization failed.
	 */
	public void init(final UamsModuleManagmentContext ctx, final UamsConfigProperties props) throws UamsOperationException {
		// The service object is created before any configuration check, so getService returns it
		// even when init throws later.
		service = createService();

		// Both properties are required. A missing invoker name is reported before the service name
		// is looked at.
		final String invokerName = props.getString(PN_INVOKER, null);
		if (invokerName==null)
			throw new UamsConfigurationException("not configured: " + PN_INVOKER);
		// The invoker is another module found by name in the context. A null lookup means no
		// module under that name was found.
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
		// The remote target is resolved only here, not in init. Service calls made before activate
		// pass a null target to the invoker.
		super.activate();

		try {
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
		// m_target and serviceName are kept. Service objects already handed out still read
		// remoteInvoker, which is now null.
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
