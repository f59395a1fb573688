package mellano.uamsimpl.server.obj.factory;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectFactory;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectType;
import mellano.uams.storage.UamsObjectView;
import mellano.uamsimpl.shared.utils.UamsInitializable;

/**
 * <code>UamsObjectFactoryModule</code>
 *
 *
 */
public final class UamsObjectFactoryModule extends UamsAbstractModule {

  /** The <code>PN_OBJECT_CONSTRUCTORS<code> configuration parameter name.                                            */
  public static final String PN_OBJECT_CONSTRUCTORS  = "object.constructor.services";
  /**
   * Indexed by the type id from the object type service and sized to its type count in init. A
   * type with no configured constructor keeps a null slot.
   */
  private UamsObjectConstructor[] m_CtorMap           = null;
  private static boolean isInstance = false;

  public UamsObjectFactoryModule() throws UamsSecurityException {
  }

  public UamsModuleDescriptor introduce() {
    return null;
  }

  public String getName() {
    return "object.factory";
  }

  /**
   * <code>init</code> initializes this module.
   * Initialization includes lookup of required services.
   * @param ctx the environment of the Realm that should be used to lookup services upon
   *              which this module depends.
   * @param props configuration properties for this module. The properties are provided
   *              in a form of keyword=value pairs.
   * @exception UamsException if a UAMS error occurs
   */
  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
                                         throws UamsOperationException {

    // A missing key or an unknown service name leaves the type service null and stops init.
    m_objectType = (UamsObjectType) ctx.lookup(props.getString(PN_OBJECT_TYPE_SERVICE, null));

    if (m_objectType == null) 
      throw new UamsConfigurationException("Failed to obtain object type service.");

    try {
      m_CtorMap = new UamsObjectConstructor[m_objectType.getTypeCount()];
    } catch (UamsException e) {
	  throw new UamsOperationException(UamsException.getNestedMessage(e));
    }

    // Each entry has the form "typeName:constructorClass", split at the first colon and trimmed on
    // both sides. For "Role : a.b.RoleCtor" the type is "Role" and the class is "a.b.RoleCtor".
    String[] obj_ctor = props.getStringArray(PN_OBJECT_CONSTRUCTORS, null);

    if (obj_ctor == null)
      throw new UamsConfigurationException("Missing object constructor configuration: " + PN_OBJECT_CONSTRUCTORS);

    for (int i = 0; i < obj_ctor.length; i++) {
      int j = obj_ctor[i].indexOf(":");
      if (j == -1 || j >= obj_ctor[i].length())
	    throw new UamsConfigurationException("Invalid object constructor configuration: " + obj_ctor[i]);

      String objClassName = obj_ctor[i].substring(0, j).trim();
	  String temp         = obj_ctor[i].substring(j+1, obj_ctor[i].length()).trim();
      UamsObjectConstructor ctor = null;

      try {
	    // The constructor class needs a public no-argument constructor. Loading, instantiation and
	    // init failures all surface as one operation exception.
	    ctor = (UamsObjectConstructor) Class.forName(temp).newInstance();
	    if (ctor instanceof UamsInitializable) {
          UamsInitializable ui = (UamsInitializable) ctor;
	      // Constructors that implement UamsInitializable get the module's own context and
	      // properties.
	      ui.init(ctx, props);
	    }
      } catch (Exception e) {
	    throw new UamsOperationException(UamsException.getNestedMessage(e));
      }
      
      try {
	    // The constructor is built and initialised before its type name is checked. A later entry
	    // for the same type replaces an earlier one.
	    m_CtorMap[m_objectType.getTypeId(objClassName)] = ctor;
      } catch (UamsException e) {
        throw new UamsConfigurationException(UamsException.getNestedMessage("Object type "+
                                                                            objClassName +
                                                                            " is not declared.",
                                                                            e));
      }
    } // for

    // The service exists only after every entry is registered. getService returns null before init
    // and after terminate.
    myfactory = new MyObjectFactory();
  }


  /**
   * <code>terminate</code>
   *
   *
   */
  public void terminate() throws UamsOperationException {
    m_CtorMap   = null;
    m_objectType = null;
    myfactory    = null;
  }


  /**
   * <code>getService</code> returns the <code>UamsObjectFactory<code> service
   * instance.
   *
   * @return the <code>UamsService</code> instance of the <code>UamsObjectFactory</code> 
   *           service
   */
  public UamsService getService() {
    return myfactory;
  }


  protected UamsObjectFactory myfactory = null;

  public static final String PN_OBJECT_TYPE_SERVICE = "object.type.service";
  protected UamsObjectType m_objectType = null;

  protected class MyObjectFactory implements UamsObjectFactory {

    /**
     * <code>getTypeCount</code>
     *
     *
     * @exception mellano.uams.UamsException if an error occurs
     */
    public int getTypeCount() throws UamsException {
      return m_objectType.getTypeCount();
    }


    /**
     * <code>getTypeId</code>
     *
     * @param className
     *
     * @exception mellano.uams.UamsNotFoundException if an error occurs
     * @exception mellano.uams.UamsException if an error occurs
     */
    public int getTypeId(String className) throws UamsNotFoundException, UamsException {
      return m_objectType.getTypeId(className);
    }


    /**
     * <code>getTypes</code>
     *
     *
     * @exception mellano.uams.UamsException if an error occurs
     */
    public String[] getTypes() throws UamsException {
      return m_objectType.getTypes();
    }


    /**
     * <code>newObject</code> creates a new object.
     *
     * @param session the user session.
     * @param name the object (user or role) name.
     * @param type the type of the new object to be created.
     * @return the newly created object.
     * @exception UamsException <code>UamsException</code>
     * @see mellano.uams.storage.UamsObjectFactory#newObject
     */
    public UamsObject newObject(Object session, String name, int type) 
      throws UamsIllegalArgumentException, UamsException {
      // All overloads funnel into the five-argument form, passing null for the spec and/or view
      // they lack.
      return newObject(session, name, null, type, null);
    }

  
    /**
     * <code>newObject</code> creates a new object.
     *
     * @param session the user session.
     * @param name the object (user or role) name.
     * @param type the type of the new object to be created.
     * @param view view for the new object.
     * @return the newly created object. 
     * @exception UamsException <code>UamsException</code>
     * @see mellano.uams.storage.UamsObjectFactory#newObject
     */
    public UamsObject newObject(Object session, String name, int type, UamsObjectView view) 
      throws UamsIllegalArgumentException, UamsException {
      return newObject(session, name, null, type, view);
    }



    /**
     * <code>newObject</code> creates a new object.
     *
     * @param session the user session.
     * @param name the object (user or role) name.
     * @param spec an object to serve as representation for the object state.
     * @param type the type of the new object to be created.
     * @return the newly created object. <code><code>UamsObject</code>
     * @see mellano.uams.storage.UamsObjectFactory#newObject
     */
    public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type) 
      throws UamsIllegalArgumentException, UamsException {
     
      return newObject(session, name, spec, type, null);
    }


    /**
     * <code>newObject</code> creates a new object.
     *
     * @param session the user session.
     * @param name the object (user or role) name.
     * @param spec an object to serve as representation for the object state.
     * @param type the type of the new object to be created.
     * @param view view for the new object to be filled in.
     * @return the newly created object. 
     * @exception UamsException <code>UamsException</code>
     * @see mellano.uams.storage.UamsObjectFactory#newObject
     */
    public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type, UamsObjectView view) 
      throws UamsIllegalArgumentException, UamsException {
      try {
	    // A valid type with no configured constructor is reported by its type name.
	    if (m_CtorMap[type] == null) { 
	      String[] types = getTypes();
	      throw new UamsOperationException("Constructor class for object type "+types[type]+" is not defined.");
        }
	    // The name is trimmed here, so " bob " reaches the constructor as "bob". Null and empty
	    // names pass through unchanged for the constructor to reject.
	    UamsObject obj = m_CtorMap[type].newObject(trimName(name), spec);
        // With a view, the caller receives the view's result for the new object rather than the
        // object itself.
        return (view == null) ? obj : view.get(obj);
      } catch (ArrayIndexOutOfBoundsException e) {
	    // Negative or too-large type ids fail the array access and are reported as an illegal
	    // argument.
	    throw new UamsIllegalArgumentException(UamsException.getNestedMessage("Illegal object type.", e));
      }
    }


    private String trimName(String name) {
      if (name != null && name.length() > 0)
	    return name.trim();
      else
	    return name;
    }

  } // class MyObjectFactory 

}
