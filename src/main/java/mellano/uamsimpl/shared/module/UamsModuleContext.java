package mellano.uamsimpl.shared.module;

import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsProperties;
import mellano.uams.UamsVerificationException;
import mellano.uams.module.UamsModule;
import mellano.uamsimpl.shared.obj.impl.AbstractPropertiesOwnerImpl;

import java.util.Iterator;
import java.util.Vector;

/**
 * This class implements an interface for setting and retrieving context of
 * every UAMS module. For each module within the context it is possible to
 * specify the location of implemntation of the module (relative and absolute),
 * type (mandatory or optional), access modifier , start-up modifier, a list of
 * dependent modules and a list of bindings to domain resources.
 * 
 */

public class UamsModuleContext extends AbstractPropertiesOwnerImpl implements UamsObject {

  /**
   * Serialized form depends on this value, so keep it when fields change compatibly.
   */
  static final long serialVersionUID = 1064824955372087175L;

  /**
   * To express mandatory module, can be used as value of type
   */
  static public final int MANDATORY_TYPE = 0;

  /**
   * To express optional module, can be used as value of type
   */
  static public final int OPTIONAL_TYPE = 1;

  /**
   * To express private module, can be used as value of access
   */
  static public final int PRIVATE_ACCESS = 0;

  /**
   * To express public module, can be used as value of access
   */
  static public final int PUBLIC_ACCESS = 1;

  /**
   * To express protected module, can be used as value of access
   */
  static public final int PROTECTED_ACCESS = 2;

  /**
   * To express enabled module, can be used as value of startup
   */
  static public final int ENABLED_STARTUP = 0;

  /**
   * To express disabled module, can be used as value of startup
   */
  static public final int DISABLED_STARTUP = 1;

  // Parameters which are stored in the context

  /**
   * To express mandatory module, can be used as value of type
   */
  static public final String STR_MANDATORY_TYPE = "mandatory";

  /**
   * To express optional module, can be used as value of type
   */
  static public final String STR_OPTIONAL_TYPE = "optional";

  /**
   * To express private module, can be used as value of access
   */
  static public final String STR_PRIVATE_ACCESS = "private";

  /**
   * To express public module, can be used as value of access
   */
  static public final String STR_PUBLIC_ACCESS = "public";

  /**
   * To express protected module, can be used as value of access
   */
  static public final String STR_PROTECTED_ACCESS = "protected";

  /**
   * To express enabled module, can be used as value of startup
   */
  static public final String STR_ENABLED_STARTUP = "enabled";

  /**
   * To express disabled module, can be used as value of startup
   */
  static public final String STR_DISABLED_STARTUP = "disabled";

  private String className = null;

  /**
   * Both locations read "N/A" until set. The full constructor replaces them with whatever is
   * passed, null included.
   */
  private String location = "N/A";

  private String absLocation = "N/A";

  private String mbeanClassName = null;

  /**
   * type, access and startup are held as strings. Numeric codes are mapped to names by the update
   * methods, and %...% placeholders are accepted by verify.
   */
  private String type = STR_MANDATORY_TYPE;

  private String access = STR_PRIVATE_ACCESS;

  private String startup = STR_ENABLED_STARTUP;

  /**
   * Both lists start null. The add methods create them on demand, and the remove methods return
   * false while they are null.
   */
  private Vector dependencies = null;

  private Vector bindNames = null;
  
  private String inheritprops=null;

  private UamsModule module = null;

  /**
   * Stays -1 until setModuleId is called.
   */
  private int moduleId = -1;

  /**
   * Constructs an instance of UamsModuleContext with undefined name.
   * 
   */
  public UamsModuleContext() {

  }

  /**
   * Constructs an instance of UamsModuleContext with the specified module name.
   * 
   * @param name
   *          the module name.
   */
  public UamsModuleContext(String name) {
    m_name = name;
  }

  /**
   * Constructs an instance of UamsModuleContext with the specified parameters.
   * 
   * @param name
   *          the module name.
   * @param className
   *          the class name implementing the module.
   * @param mbeanClassName
   *          the class name implementing the management bean for the module
   * @param type
   *          the module type.
   * @param access
   *          the module access type.
   * @param startup
   *          the module startup policy.
   * @param location
   *          the relative module implementation location.
   * @param absLocation
   *          the module implementation location.
   * @param dependencies
   *          a list of dependent modules
   * @param bindNames
   *          a list of bindings to domain resources
   * @param properties
   *          the module parameters
   */
  public UamsModuleContext(String name, String className, String mbeanClassName,
      String type, String access, String startup, String location,
      String absLocation, Vector dependencies, Vector bindNames,
      UamsProperties properties) {
	  // Delegates with no parent to inherit properties from.
	  this(name, className, mbeanClassName, type, access, startup, location,
			  absLocation, dependencies, bindNames, properties,null);
  }
  
  /**
   * Constructs an instance of UamsModuleContext with the specified parameters.
   * 
   * @param name
   *          the module name.
   * @param className
   *          the class name implementing the module.
   * @param mbeanClassName
   *          the class name implementing the management bean for the module
   * @param type
   *          the module type.
   * @param access
   *          the module access type.
   * @param startup
   *          the module startup policy.
   * @param location
   *          the relative module implementation location.
   * @param absLocation
   *          the module implementation location.
   * @param dependencies
   *          a list of dependent modules
   * @param bindNames
   *          a list of bindings to domain resources
   * @param properties
   *          the module parameters
   * @param inheritprops
   * 		  location from which to inherit properties from
   */
  public UamsModuleContext(String name, String className, String mbeanClassName,
      String type, String access, String startup, String location,
      String absLocation, Vector dependencies, Vector bindNames,
      UamsProperties properties,String inheritprops) {
    // update* call trim on type, access and startup, so none of the three may be null here.
    super();
    this.m_name = name;
    this.className = className;
    this.mbeanClassName = mbeanClassName;
    this.type = type;
    this.access = access;
    this.startup = startup;
    this.location = location;
    this.absLocation = absLocation;
    this.dependencies = dependencies;
    this.bindNames = bindNames;
    this.m_properties = properties;
    // Must follow the field assignments, since each update method reads and rewrites its field.
    this.updateType();
    this.updateAccess();
    this.updateStartup();
    this.inheritprops=inheritprops;
  }

  /**
   * Return a location, from which we want to inherit properties from.
   * @return String
   */
  public String getInheritPropertiesParent(){
	  return inheritprops;
  }
  
  /**
   * Retrieves the module type
   * 
   * @return String the module type
   */
  public String getType() {
    return type;
  }

  /**
   * Retrieves the module access restriction
   * 
   * @return String the module access restriction
   */
  public String getAccess() {
    return access;
  }

  /**
   * Retrieves the relative module implementation location.
   * 
   * @return String the relative module implementation location
   */
  public String getLocation() {
    return location;
  }

  /**
   * Retrieves the module implementation location.
   * 
   * @return String the module implementation location
   */
  public String getAbsLocation() {
    return absLocation;
  }

  /**
   * Retrieves the module startup policy.
   * 
   * @return String the module startup policy
   */
  public String getStartup() {
    return startup;
  }

  /**
   * Retrieves a list of dependent modules.
   * 
   * @return Vector a list of dependent modules
   */
  public Vector getDependencies() {
    return dependencies;
  }

  /**
   * Retrieves a list of bindings to domain resources.
   * 
   * @return Vector a list of bindings to domain resources
   */
  public Vector getBindNames() {
    return bindNames;
  }

  /**
   * Retrieves a list of parameters.
   * 
   * @return UamsProperties a list of parameters
   */
  public UamsProperties getProperties() {
    return m_properties;
  }

  /**
   * Retrieves the class name implementing the module.
   * 
   * @return String the class name implementing the module
   */
  public String getClassName() {
    return className;
  }
  
  public String getMBeanClassName() {
    return mbeanClassName;
  }
  
  /**
   * Retrieves a pointer for the UamsModule instance associated with the module
   * context.
   * 
   * The pointer is set during registering the module by UAMS Main Manager
   * module. The method is intended for UAMS internal use only.
   * 
   * @return UamsModule a pointer to the UamsModule instance, or null in case
   *         the UamsModule instance has not been associated with the module
   *         context.
   */
  protected UamsModule getModule() {
    return module;
  }

  /**
   * Set a pointer for the UamsModule instance associated with the module
   * context.
   * 
   * The pointer is set during registering the module by UAMS Main Manager
   * module. The method is intended for UAMS internal use only.
   * 
   * @param module -
   *          pointer to the UamsModule instance, or null in case the UamsModule
   *          instance will not be associated with the module context.
   */
  protected void setModule(UamsModule module) {
    this.module = module;
  }
  
  protected int getModuleId() {
	  return moduleId;
	}
  
  protected void setModuleId(int moduleId) {
	  this.moduleId = moduleId;
 }

  /**
   * The copy gets new Vectors holding the same elements, and a cloned property set. dependencies,
   * bindNames and m_properties must be non-null. module and moduleId start at their defaults in
   * the copy.
   */
  public Object clone() throws CloneNotSupportedException {
    return new UamsModuleContext(m_name, className, mbeanClassName, type, access, startup,
        location, absLocation, (Vector) dependencies.clone(),
        (Vector) bindNames.clone(), (UamsProperties) m_properties.clone(), inheritprops);
  }

  /**
   * Equality depends only on the name, and getName must not return null on this side.
   */
  public boolean equals(Object another) {
    if (!(another instanceof UamsModuleContext)) {
      return false;
    }
    return this.getName().equals(((UamsModuleContext) another).getName());
  }

  /**
   * Sets the class name implementing the module.
   * 
   * @param className -
   *          the class name implementing the module.
   */
  public void setClassName(String className) {
    this.className = className;
  }
  
  public void setMBeanClassName(String mbeanClassName) {
    this.mbeanClassName = mbeanClassName;
  }

  /**
   * Sets the module type.
   * 
   * @param type -
   *          the module type.
   */
  public void setType(String type) {
    this.type = type;
    updateType();
  }

  /**
   * Sets the module type.
   * 
   * @param type -
   *          the module type.
   */
  public void setType(int type) {
    // For example, setType(1) stores "1", which updateType turns into "optional". setType(7) stays
    // "7", and verify later rejects it.
    this.type = new Integer(type).toString();
    updateType();
  }

  protected void updateType() {
    // Only an exact "0" or "1" after trimming is mapped. Any other value, including a named one,
    // is kept as given, untrimmed.
    if (type.trim().equals("0")) {
      type = STR_MANDATORY_TYPE;
    } else if (type.trim().equals("1")) {
      type = STR_OPTIONAL_TYPE;
    }
  }

  /**
   * Sets the module access type.
   * 
   * @param access -
   *          the module access type.
   */
  public void setAccess(String access) {
    this.access = access;
    updateAccess();
  }

  /**
   * Sets the module access type.
   * 
   * @param access -
   *          the module access type.
   */
  public void setAccess(int access) {
    this.access = new Integer(access).toString();
    updateAccess();
  }

  protected void updateAccess() {
    // Maps 0 to private, 1 to public and 2 to protected, matching the int constants above.
    if (access.trim().equals("0")) {
      access = STR_PRIVATE_ACCESS;
    } else if (access.trim().equals("1")) {
      access = STR_PUBLIC_ACCESS;
    } else if (access.trim().equals("2")) {
      access = STR_PROTECTED_ACCESS;
    }
  }

  /**
   * Sets the module startup policy.
   * 
   * @param startup -
   *          the module startup policy.
   */
  public void setStartup(String startup) {
    this.startup = startup;
    updateStartup();
  }

  /**
   * Sets the module startup policy.
   * 
   * @param startup -
   *          the module startup policy.
   */
  public void setStartup(int startup) {
    this.startup = new Integer(startup).toString();
    updateStartup();
  }

  protected void updateStartup() {
    // Maps 0 to enabled and 1 to disabled, matching the int constants above.
    if (startup.trim().equals("0")) {
      startup = STR_ENABLED_STARTUP;
    } else if (startup.trim().equals("1")) {
      startup = STR_DISABLED_STARTUP;
    }
  }

  /**
   * Sets a list of dependent modules.
   * 
   * @param dependencies -
   *          a list of dependent modules.
   */
  public void setDependencies(Vector dependencies) {
    this.dependencies = dependencies;
  }

  /**
   * Adds a module to the list of dependant modules.
   * 
   * @param dependency -
   *          a dependent module
   * @return boolean - true if module is added successfully
   */
  public boolean addDependency(String dependency) {
    // A null or blank name is rejected with false. Duplicates are not checked, so the same name
    // can be added twice.
    if (dependency == null || dependency.trim().equals("")) {
      return false;
    }
    if (dependencies == null) {
      dependencies = new Vector();
    }
    dependencies.add(dependency);
    return true;
  }

  /**
   * Removes the given module from the list of dependencies.
   * 
   * @param dependency -
   *          a dependent module
   * @return boolean - true if module is removed successfully
   */
  public boolean removeDependency(String dependency) {
    if (dependencies == null) {
      return false;
    }
    // removeElement drops only the first equal entry, so a name added twice needs two calls.
    return dependencies.removeElement(dependency);
  }

  /**
   * Sets bindings to domain resources.
   * 
   * @param bindNames -
   *          a list of bindings to domain resources
   */
  public void setBindNames(Vector bindNames) {
    this.bindNames = bindNames;
  }

  /**
   * Add the given binding name to the list of bindings to domain resources.
   * 
   * @param bindName -
   *          a binding
   * @return boolean - true if binding name is added successfully
   */
  public boolean addBindName(String bindName) {
    // A null or blank binding is rejected with false. Duplicates are not checked.
    if (bindName == null || bindName.trim().equals("")) {
      return false;
    }
    if (bindNames == null) {
      bindNames = new Vector();
    }
    bindNames.add(bindName);
    return true;
  }

  /**
   * Remove the given binding name from the list of bindings to domain
   * resources.
   * 
   * @param bindName -
   *          a binding
   * @return boolean - true if binding name is removed successfully
   */
  public boolean removeBindName(String bindName) {
    if (bindNames == null) {
      return false;
    }
    return bindNames.removeElement(bindName);
  }

  /**
   * Sets a parameter, which is represented by the given key/value pair in the
   * list of parameters.
   * 
   * @param key -
   *          the parameter key
   * @param val -
   *          the parameter value
   * @return boolean - true if key/value pair is added or updated successfully
   */
  public boolean setProperty(String key, String val) {
    // Creates the property set on first use. This method always returns true.
    if (m_properties == null) {
      m_properties = new UamsProperties();
    }
    m_properties.put(key, val);
    return true;
  }

  /**
   * Carries out validation and verification of the context (instantiates the
   * module class and validates the type, access and startup values).
   * 
   * @exception UamsVerificationException -
   *              if validation or verification failed
   */
  public void verify() throws UamsVerificationException {
	  
    // The instance is created only to prove that the class loads, has an accessible no-argument
    // constructor and is a UamsModule. A ClassCastException is caught here like any other failure.
    try {
      UamsModule module = (UamsModule) Class.forName(className).newInstance();
    } catch (Exception e) {
      throw new UamsVerificationException(UamsException.getNestedMessage(
          "Illegal class " + className + " for Uams Module " + m_name, e));
    }

    // Named values are compared case-sensitively and untrimmed, so " optional" fails. A value
    // wrapped in % signs, e.g. "%TYPE%", passes as is.
    if (!type.equals(STR_MANDATORY_TYPE) && !type.equals(STR_OPTIONAL_TYPE)
        && !checkVariable(type)) {
      throw new UamsVerificationException("Illegal type " + type
          + " for Uams Module " + m_name);
    }

    if (!access.equals(STR_PRIVATE_ACCESS) && !access.equals(STR_PUBLIC_ACCESS)
        && !access.equals(STR_PROTECTED_ACCESS) && !checkVariable(access)) {
      throw new UamsVerificationException("Illegal access " + access
          + " for Uams Module " + m_name);
    }

    if (!startup.equals(STR_ENABLED_STARTUP)
        && !startup.equals(STR_DISABLED_STARTUP) && !checkVariable(startup)) {
      throw new UamsVerificationException("Illegal startup " + startup
          + " for Uams Module " + m_name);
    }
    // The parent checks run only after type, access and startup have passed.
    super.verify();
  }

  /**
   * A single "%" also returns true, since both checks match the same character.
   */
  public boolean checkVariable(String s) {
    return s.startsWith("%") && s.endsWith("%");
  }

  /**
   * getProperties, bindNames and dependencies must all be non-null here.
   */
  public String toString() {

    StringBuffer sb = new StringBuffer();
    sb.append("Name       : ").append(getName()).append("\n");
    sb.append("Location   : ").append(getLocation()).append("\n");
    sb.append("Abs. Path  : ").append(getAbsLocation()).append("\n");
    sb.append("Classname  : ").append(className).append("\n");
    sb.append("Type       : ").append(type).append("\n");
    sb.append("Access     : ").append(access).append("\n");
    sb.append("Startup    : ").append(startup).append("\n");
    sb.append("inheritFrom: ").append((inheritprops==null)?"":inheritprops).append("\n");
    sb.append(getProperties().toString());
    sb.append("Bindnames  : \n");
    Iterator iter = bindNames.iterator();
    while (iter.hasNext()) {
      sb.append("\t").append(iter.next()).append("\n");
    }
    sb.append("Dependencies : \n");
    iter = dependencies.iterator();
    while (iter.hasNext()) {
      sb.append("\t").append(iter.next()).append("\n");
    }
    return sb.toString();
  }

}
