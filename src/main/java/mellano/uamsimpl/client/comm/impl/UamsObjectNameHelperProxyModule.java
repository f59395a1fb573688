package mellano.uamsimpl.client.comm.impl;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.comm.generic.UamsRemoteServiceInvoker;
import mellano.uamsimpl.client.comm.generic.UamsRemoteTarget;
import mellano.uamsimpl.shared.comm.generic.UamsErrorResponse;
import mellano.uamsimpl.shared.comm.generic.UamsGenericResponse;
import mellano.uamsimpl.shared.comm.impl.UamsObjectNameHelperRequest;
import mellano.uamsimpl.shared.comm.impl.UamsObjectNameHelperResponse;
import mellano.uamsimpl.shared.obj.impl.UamsObjectNameHelperModule;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

/**
 * <B>Description: </B><BR>
 *      This is 'UamsObjectNameHelper' - related client-side proxy service.<BR>
 *      Root namespace and delimiter are fetched on demand from the remote side.<BR>
 */
public class UamsObjectNameHelperProxyModule extends UamsObjectNameHelperModule
{
  public static final String PN_INVOKER = "invoker.class";
  public static final String PN_SERVICE_NAME = "servicename";
  


  /**
   * Resolved in activate; until then requests go out with a null target.
   */
  protected UamsRemoteTarget m_target = null;

  protected UamsRemoteServiceInvoker remoteInvoker = null;
  protected String serviceName = null;


  protected UamsService createService()
  {
    return new UamsObjectNameHelperProxyModule_serviceImpl();
  }
  
  
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
  throws UamsOperationException {
    // get invoker
    String invokerName = props.getString(PN_INVOKER, null);
    if (invokerName == null)
      throw new UamsConfigurationException("not configured: " + PN_INVOKER);
      
    remoteInvoker = (UamsRemoteServiceInvoker) (ctx.lookup(invokerName));

    if (remoteInvoker == null)
      throw new UamsOperationException("invoker not found: " + invokerName);

    // get service name
    serviceName = props.getString(PN_SERVICE_NAME, null);
    if (serviceName == null)
      throw new UamsConfigurationException("not configured: "
                                           + PN_SERVICE_NAME);
                                           
    // Created only after every check passes, so the service is not assigned when init throws.
    service = createService();
   }

    
  public void activate() throws UamsOperationException {
	    super.activate();
	    
    try {
        // Uses serviceName and remoteInvoker from init, so activate must follow a successful init.
        m_target = remoteInvoker.getRemoteTarget(serviceName);
      } catch(UamsConfigurationException cfgEx) {
        throw cfgEx;
      }

	  }
  
  public void terminate()
    throws UamsOperationException 
  {
      // The invoker is cleared before the inherited terminate runs; m_target keeps its value.
      remoteInvoker = null;
      super.terminate();
  }

  /**
   * <B>Purpose:</B>
   *      This method is used to process remote access requests.
   * @param request request to process
   * @return java.lang.Object
   */
  protected Object handleRequest(UamsObjectNameHelperRequest request)
    throws UamsException 
  {
    // A generic error response always becomes a UamsOperationException with code 3. A typed
    // response flagged UAMS_FAILURE carries the exception as its payload.
    UamsGenericResponse res = remoteInvoker.invoke(request,m_target);
    if(res instanceof UamsErrorResponse) {
      DebugLog.log("N/A",this,"handleRequest()"," UAMS FAILURE: "+((UamsErrorResponse)res).getMessage());
      throw new UamsOperationException(3, ((UamsErrorResponse)res).getMessage());
      }

    // Any other response type fails this cast; getInitData turns that into a RuntimeException.
    UamsObjectNameHelperResponse response = (UamsObjectNameHelperResponse)res;

    if(response.UAMS_FAILURE) {
      Object exc = response.getResponse();
      // A UamsException payload is rethrown unchanged; anything else is reduced to its toString()
      // text under code 3.
      if(exc instanceof UamsException)
        throw (UamsException)(exc);
      else
        throw new UamsOperationException(3, exc.toString());
      }
    return response.getResponse();
  }

  /**
   * <B>Description: </B>
   *      returns Client-Side (Remote) implementation of UamsObjectNameHelper service <BR>
   */  
  protected class UamsObjectNameHelperProxyModule_serviceImpl
      extends UamsObjectNameHelperModule.UamsObjectNameHelperImpl
  {
	/**
	 * <B>Purpose:</B>
	 *      This method used to ensure that RootNamespace & Delimiter 
	 *      fields of the 'UamsObjectNameHelperModule' instance have proper values
	 * @return void
	 */    
    private void checkRootNSDelimiter()
    {
      // Both values are refetched when either is null, costing two remote calls. A null reply
      // leaves its field null, so the fetch repeats on the next call.
      if ( (rootnamespace == null) || (delimiter == null) ) 
        {
      
          // fetch root namespace and delimiter if not already initialized
          rootnamespace = getInitData(true);
          delimiter = getInitData(false);
          
        }
    }  	  
  	
    /**
     * <B>Description: </B>
     *      This method is used to return by-demand initialization data from his instance.<BR>
     * <B>Purpose:</B>
     *      by-demand initialization.<B>
     * @param rootNS flag, determines what data will be returned
     * @return java.lang.String
     */
    private String getInitData(boolean rootNS)
    {
      Object[] params = new Object[0];
      
      UamsObjectNameHelperRequest req = new UamsObjectNameHelperRequest(params);
      // Id 8 asks for the root namespace and id 4 for the delimiter; no parameters are sent.
      if (rootNS)
        req.setMethodId(8);
      else
        req.setMethodId(4);

      try
      {
        // Every failure, checked or not, becomes a RuntimeException with the original's toString()
        // text, because the public methods that reach here declare no checked exceptions.
        return (String)(handleRequest(req));
      }
      catch(Exception genEx)
      {
        throw new RuntimeException(genEx.toString());
      }
    }  	  
    
    
    protected UamsObjectNameHelperProxyModule_serviceImpl()
    {
      super();
    }
    
    
    
    /**
     * <P><B>Purpose: </B>
     * Returns base namespace
     * @return   Base namespace
     */
    public String getRootNamespace()
    {
      // Every public method fills both fields before delegating to the inherited logic. The first
      // call to any of them triggers the remote fetch.
      checkRootNSDelimiter();	
      return super.getRootNamespace();
    }

    
    
    /**
     * <B>Purpose:</B>
     *      parses full object's name and retrieves from it object's namespace-name component
     * @param objectFullName object's fully qualified name
     * @return java.lang.String
     */
    public String getObjectNamespace(String objectFullName)
    {
      checkRootNSDelimiter();	
      return super.getObjectNamespace(objectFullName); 
    }

    
    
    /**
     * <B>Purpose:</B>
     *      parses full object's name and retrieves from it object's name-name component
     * @param objectFullName object's fully qualified name
     * @return java.lang.String
     */
    public String getObjectName(String objectFullName)
    {
      checkRootNSDelimiter();	
      return super.getObjectName(objectFullName);
    }

    
    
    /**
     * <P><B>Purpose: </B>
     * Returns delimiter used by default
     * @return   current default delimiter
     */
    public String getDefaultNamespaceNameDelimiter()
    {
      checkRootNSDelimiter();	
      return super.getDefaultNamespaceNameDelimiter();
    }



    /**
     * <P><B>Purpose: </B>
     * Returns delimiter used by the namespace-name object
     * @param    objectFullName object's fully qualified name
     * @return   current namespace-name object's delimiter
     */
    public String getNamespaceNameDelimiter(String objectFullName)
    {
      checkRootNSDelimiter();
      return super.getNamespaceNameDelimiter(objectFullName);
    }


    
    /** <B>Purpose:</B>
     *      Transforms namespace-name object to canonical form
     * @param namespace namespace name
     * @return java.lang.String
     */
    public String toCanonicalForm(String namespace)
    {
      checkRootNSDelimiter();
      return super.toCanonicalForm(namespace);
    }



    /** <B>Purpose:</B>
     *      Transforms namespace-name component of the Object's full name to canonical form.
     *
     * @param namespace_name namespace name
     * @param object_name object name
     * @return java.lang.String
     */
    public String toCanonicalForm(String namespace_name, String object_name)
    {
      checkRootNSDelimiter();
      return super.toCanonicalForm(namespace_name,object_name);
    }



    /** <B>Purpose:</B>
     *      transforms namespace name from canonical form
     * @param namespace namespace name
     * @return java.lang.String
     */
    public String fromCanonicalForm(String namespace)
    {
      checkRootNSDelimiter();
      return super.fromCanonicalForm(namespace);
    }

    
    
    /**
	 * <P><B>Purpose: </B>
     * Returns the relation between two namespaces
     */
    public int isRelatedNamespaces(String firstNamespaceName, 
                                   String secondNamespaceName)
    {
      checkRootNSDelimiter();
      return super.isRelatedNamespaces(firstNamespaceName,secondNamespaceName);
    }
  }
  
}
