/*
 * Exposes an object-factory service whose calls are forwarded to a remote service rather than run
 * locally. init builds the inner service object, looks up the remote invoker named by the
 * invoker.class property and reads the servicename property. activate then resolves the remote
 * target from that name, so init must run before activate, and both before any service call. Each
 * factory method packs its arguments into an Object array, tags the request with a method id from
 * 0 to 6 and passes it to handleRequest, which sends it through the shared invoker and target and
 * turns failure replies into exceptions.
 */
package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsObjectFactoryRequest;
import mellano.uamsimpl.shared.comm.impl.UamsObjectFactoryResponse;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

public class UamsObjectFactoryProxyModule extends UamsAbstractModule {

	private static final String timeLable = "Mon Dec 08 16:09:24 IST 2003";

	
  public static final String PN_INVOKER = "invoker.class";
  public static final String PN_SERVICE_NAME = "servicename";

  /**
   * Resolved in activate from serviceName and handed to the invoker on every request; it stays
   * null until activate has run.
   */
  protected UamsRemoteTarget m_target = null;
  /**
   * Looked up in init from the management context and shared by every call of the inner service
   * through the enclosing instance.
   */
  protected UamsRemoteServiceInvoker remoteInvoker = null;
  protected String serviceName = null;
  protected UamsService service = null;

  /**
   * Factory hook called at the start of init; a subclass can override it to supply a different
   * service implementation.
   */
  protected UamsService createService() 
  {
    return new UamsObjectFactoryProxyModule_serviceImpl();
  }

  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
      throws UamsOperationException 
  {
    // The service is created before the properties are checked, so it is already set even when
    // init then fails with a configuration exception.
    this.service = createService();

    // get invoker
    String invokerName = props.getString(PN_INVOKER, null);
    if(invokerName == null)
      throw new UamsConfigurationException("not configured: " + PN_INVOKER);

    // The lookup result is cast without a type check, so an object of another type fails here with
    // a ClassCastException rather than at the null check below.
    remoteInvoker =
        (UamsRemoteServiceInvoker)(ctx.lookup(invokerName));

    if(remoteInvoker == null)
      throw new UamsOperationException("invoker not found: " + invokerName);

    // get service name
    serviceName = props.getString(PN_SERVICE_NAME, null);
    if(serviceName == null)
      throw new UamsConfigurationException("not configured: " + PN_SERVICE_NAME);
  }

  public void activate() throws UamsOperationException 
  {
    super.activate();
    
    try {
      // Needs remoteInvoker and serviceName from init; if init has not run, the invoker is still
      // null here.
      m_target = remoteInvoker.getRemoteTarget(serviceName);
    } catch(UamsConfigurationException cfgEx) {
      throw cfgEx;
    }
  }
  
  public UamsModuleDescriptor introduce()
  {
    return null;
  }

  /**
   * Clears the service and invoker but keeps m_target; afterwards getService returns null.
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
   * Non-static inner class, so each call reads the enclosing module's current remoteInvoker and
   * m_target rather than copies taken at creation.
   */
  protected class UamsObjectFactoryProxyModule_serviceImpl implements UamsObjectFactory,UamsService
  {
    protected Object handleRequest(UamsObjectFactoryRequest request)
        throws UamsException 
    {
      // Failures arrive in two forms: an error response from the invoker, and a factory response
      // flagged UAMS_FAILURE whose payload is the exception itself.
      UamsGenericResponse res = remoteInvoker.invoke(request,m_target);
      if(res instanceof UamsErrorResponse) {
          DebugLog.log("N/A",this,"handleRequest()"," UAMS FAILURE: "+((UamsErrorResponse)res).getMessage());
          // Invoker-level errors become an operation exception with code 3 that carries only the
          // remote message.
          throw new UamsOperationException(3, ((UamsErrorResponse)res).getMessage());
      }
      // Any other response type fails this cast with a ClassCastException, which the calling
      // methods wrap as a RuntimeException.
      UamsObjectFactoryResponse response = (UamsObjectFactoryResponse)res;

      if(response.UAMS_FAILURE) {
          Object exc = response.getResponse();
          // A remote UamsException is rethrown as is, so callers can still catch its subtype; any
          // other payload is reduced to its string form under code 3.
          if(exc instanceof UamsException)
              throw (UamsException)(exc);
          else
              throw new UamsOperationException(3, exc.toString());
      }
      return response.getResponse();
    }

    public UamsObject newObject(Object owner, String className, int version)
        throws UamsIllegalArgumentException, UamsException 
    {
        Object[] params = new Object[3];
    	params[0] = owner;
    	params[1] = className;
    	// Primitive arguments are boxed because the request carries a plain Object array; for
    	// example newObject(owner, "Item", 2) sends {owner, "Item", Integer 2} under id 0.
    	params[2] = new Integer(version);
    	    	    	
    	UamsObjectFactoryRequest req = new UamsObjectFactoryRequest(params);
    	// Id 0 marks this three-argument overload; the other newObject overloads use ids 2, 4 and
    	// 5, each with its own slot layout.
    	req.setMethodId(0); 
    	
    	try
    	{
            return (UamsObject)handleRequest(req);
    	}
        catch(UamsIllegalArgumentException illegalArgumentEx)
        {
          throw illegalArgumentEx;
		}
        catch(UamsException uamsEx)
        {
          throw uamsEx;
		}
        catch(Exception genEx)
        {
    	  // Other failures, such as a failed cast of the reply, are wrapped keeping only their
    	  // string form; the original exception is not chained as the cause.
    	  throw new RuntimeException(genEx.toString());
    	}
    }
  
    public int getTypeId(String typeName)
        throws UamsNotFoundException, UamsException
    {
        Object[] params = new Object[1];
    	params[0] = typeName;
    	    	
    	UamsObjectFactoryRequest req = new UamsObjectFactoryRequest(params);
    	req.setMethodId(1); 
    	
    	try
    	{
            // The reply must be an Integer; it is unboxed to the int type id.
            return ((Integer)(handleRequest(req))).intValue();
    	}
        catch(UamsNotFoundException notFoundEx)
        {
          throw notFoundEx;
		}
        catch(UamsException uamsEx)
        {
          throw uamsEx;
		}
        catch(Exception genEx)
        {
    	  throw new RuntimeException(genEx.toString());
    	}
    }

    public UamsObject newObject(Object owner, String className, 
      UamsObjectSpec spec, int typeId)
        throws UamsIllegalArgumentException, UamsException
    {
        Object[] params = new Object[4];
        params[0] = owner;
        params[1] = className;
        params[2] = spec;
        params[3] = new Integer(typeId);
            
        UamsObjectFactoryRequest req = new UamsObjectFactoryRequest(params);
        req.setMethodId(2); 
        
        try
        {
            return (UamsObject)(handleRequest(req));
        }
        catch(UamsIllegalArgumentException illegalArgumentEx)
        {
          throw illegalArgumentEx;
        }
        catch(UamsException uamsEx)
        {
          throw uamsEx;
        }
        catch(Exception genEx)
        {
          throw new RuntimeException(genEx.toString());
        }
    }

    public int getTypeCount()
        throws UamsException
    {
        // No arguments are sent; the request carries an empty array rather than null.
        Object[] params = new Object[0];
            
        UamsObjectFactoryRequest req = new UamsObjectFactoryRequest(params);
        req.setMethodId(3); 
        
        try
        {
            // The Integer reply is auto-unboxed, so a reply of another type fails the cast and is
            // wrapped by the last catch.
            return (Integer)(handleRequest(req));
        }
        catch(UamsException uamsEx)
        {
	  throw uamsEx;
        }
        catch(Exception genEx)
        {
	  throw new RuntimeException(genEx.toString());
        }
    }

    public UamsObject newObject(Object owner, String className, 
      UamsObjectSpec spec, int typeId, UamsObjectView view)
        throws UamsIllegalArgumentException, UamsException
    {
        Object[] params = new Object[5];
        params[0] = owner;
        params[1] = className;
        params[2] = spec;
        params[3] = new Integer(typeId);
        // The view goes in the fifth slot after the boxed type id; id 5 instead sends owner, class
        // name, boxed version and view in four slots.
        params[4] = view;
            
        UamsObjectFactoryRequest req = new UamsObjectFactoryRequest(params);
        req.setMethodId(4); 
        
        try
        {
            return (UamsObject)(handleRequest(req));
        }
        catch(UamsIllegalArgumentException illegalArgumentEx)
        {
          throw illegalArgumentEx;
        }
        catch(UamsException uamsEx)
        {
          throw uamsEx;
        }
        catch(Exception genEx)
        {
          throw new RuntimeException(genEx.toString());
        }
    }

    public UamsObject newObject(Object owner, String className, int version,
      UamsObjectView view)
        throws UamsIllegalArgumentException, UamsException
    {
        Object[] params = new Object[4];
        params[0] = owner;
        params[1] = className;
        params[2] = new Integer(version);
        params[3] = view;
            
        UamsObjectFactoryRequest req = new UamsObjectFactoryRequest(params);
        req.setMethodId(5); 
        
        try
        {
            return (UamsObject)(handleRequest(req));
        }
        catch(UamsIllegalArgumentException illegalArgumentEx)
        {
          throw illegalArgumentEx;
        }
        catch(UamsException uamsEx)
        {
          throw uamsEx;
        }
        catch(Exception genEx)
        {
          throw new RuntimeException(genEx.toString());
        }
    }

    public String[] getTypes()
        throws UamsException
    {
        Object[] params = new Object[0];
            
        UamsObjectFactoryRequest req = new UamsObjectFactoryRequest(params);
        req.setMethodId(6); 
        
        try
        {
            // The reply is cast to a String array; a reply of another type becomes a
            // RuntimeException through the last catch.
            return (String [])(handleRequest(req));
        }
        catch(UamsException uamsEx)
        {
      throw uamsEx;
        }
        catch(Exception genEx)
        {
      throw new RuntimeException(genEx.toString());
        }
    }
  }

}
