package mellano.uamsimpl.tools.admin.mm.jmx;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSystem;
import mellano.uams.module.UamsModule;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.module.UamsModuleContext;

import java.util.Map;
import java.util.Vector;

import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Ths class represent an MBean for an existing UamsModuleContext
 * in the runtime storage.  
 * 
 */
public class ModuleContextAdmin implements ModuleContextAdminMBean, MBeanRegistration {
  
  public static final String MCID_KEY = "name";

  //
  // An object manager used, manly for modification
  //
  protected UamsObjectManager m_om = null;
  //
  // The module context (in the memory runtime storage).
  //
  protected UamsModuleContext m_context  = null;
  
  /**
   * The mandatory empty constructor for MBean registration.
   */
  public ModuleContextAdmin() {}
  /**
   * Constructor - creates an admin for an existing module.
   * @param mcontext an existing UAMS module context.
   */
  public ModuleContextAdmin(UamsModuleContext mcontext) {
    m_context  = mcontext;
  }
 
  /**
   * Gets the type of the module context.
   * @return the type of the module context.
   */
  public String getType() {
    return m_context.getType();
  }
  /**
   * Sets the type of the module context.
   * @param type a new type
   * @exception UamsIllegalArgumentException - thrown when 
   * the given type is wrong.
   */
  public void setType(String type) throws UamsIllegalArgumentException {
    if (!checkType(type))
      throw new UamsIllegalArgumentException("Illegal module context type.");
    m_context.setType(type);
  }
  /**
   * checks the validity of a new type.
   * @param type a new type
   * @return true if the type is valid.
   */
  protected boolean checkType(String type) {
    return true;  //TODO - implement a method for checking a type.
  }
  /**
   * Gets the access methid of the module context.
   * @return the access method of the module context.
   */
  public String getAccess() {
    return m_context.getAccess();
  }
  /**
   * Sets the access method of the module context.
   * @param access a new access method
   * @exception UamsIllegalArgumentException - thrown when 
   * the given access method is wrong.
   */
  public void setAccess(String access) throws UamsIllegalArgumentException {
    if (!checkAccess(access))
      throw new UamsIllegalArgumentException("Illegal module context access.");
    m_context.setAccess(access);
  }
  /**
   * checks the validity of a new access method.
   * @param access a new access method
   * @return true when the access method is valid.
   */
  protected boolean checkAccess(String access) {
    return true;  //TODO - implement a method for checking the access method.
  }
  /**
   * Gets the startup type of the module context.
   * @return the startup type of the module context.
   */
  public String getStartup() {
    return m_context.getStartup();
  }
  /**
   * Sets the startup type of the module context.
   * @param startup a new startup type
   * @exception UamsIllegalArgumentException - thrown when 
   * the given startup type is wrong.
   */
  public void setStartup(String startup) 
    throws UamsIllegalArgumentException {
      
    if (!checkStartup(startup))
        throw new UamsIllegalArgumentException("Illegal module context startup.");
    m_context.setStartup(startup);
  }
  /**
   * checks the validity of a new startup type.
   * @param startup a new startup type
   * @return true when the startup type is valid.
   */
  protected boolean checkStartup(String startup) {
    return true;   //TODO - implement a method for checking the startup method.
  }
  /**
   * Gets the class name of the module context.
   * @return the class name of the module context.
   */
  public String getClassName() {
    return m_context.getClassName();
  }
  /**
   * Sets the class name of the module context.
   * @param name a new class name
   * @exception UamsIllegalArgumentException - thrown when 
   * the given class name is wrong.
   */
  public void setClassName(String name) throws Exception {
    //
    // Try to create the actual module for checking the name.
    //
    UamsModule module = null;
    try {
      module = (UamsModule) Class.forName(name).newInstance();
    }catch (ClassCastException e) {
      throw new UamsIllegalArgumentException("Given class does is not a UamsModule.");
    }
    m_context.setClassName(name);
  }
  /**
   * Gets the bind names of the module context.
   * @return the bind names of the module context.
   */
  public String[] getBindNames() {
    Vector vec = m_context.getBindNames(); 
    if (vec == null) {
      vec = new Vector();
      m_context.setBindNames(vec);
    }
   String[] names = new String[vec.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = (String) vec.elementAt(i);
    return names;
  }
  /**
   * Adds a bind name into the module context.
   * @param bindName a new bind name
   * @exception UamsIllegalArgumentException - thrown when 
   * the given bind name is wrong.
   */
  public void addBindName(String bindName) throws UamsIllegalArgumentException {
    if (!m_context.addBindName(bindName))
      throw new UamsIllegalArgumentException("Illegal bind name.");
  }
  /**
   * Removes a bind name from the module context.
   * @param bindName a existing bind name
   */
  public void removeBindName(String bindName) {
    m_context.removeBindName(bindName);
  }
  /**
   * Gets the dependencies of the module context.
   * @return the dependencies of the module context.
   */
  public String[] getDependencies() {
    Vector vec = m_context.getDependencies(); 
    if (vec == null) {
      vec = new Vector();
      m_context.setDependencies(vec);
    }
   String[] names = new String[vec.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = (String) vec.elementAt(i);
    return names;
  }
  /**
   * Adds a dependent module into the module context.
   * @param mcid a new module id
   * @exception UamsIllegalArgumentException - thrown when 
   * the given module id is wrong.
   */
  public void addDependency(String mcid) throws UamsIllegalArgumentException {
    if (!m_context.addDependency(mcid))
      throw new UamsIllegalArgumentException("Illegal module id.");
    //
    // If the given module exists in the objects manager, - finish.
    // otherwise - throws exception
    //
    try {
      m_om.getObject(null, mcid);
    } catch (UamsNotFoundException e) {
      m_context.removeDependency(mcid);
      throw new UamsIllegalArgumentException("UAMS module " + mcid + " does not exist.");
    } catch (UamsException e) {
      m_context.removeDependency(mcid);
      throw new UamsIllegalArgumentException("UAMS module " + mcid + " could not be verified.");
    }
  }
  /**
   * Removes a dependent module from the module context.
   * @param mcid a existing module id
   */
  public void removeDependency(String mcid) {
    m_context.removeDependency(mcid);
  }
  /**
   * Gets the properties of the module context.
   * @return the properties of the module context.
   */
  public String[] getProperties() {
    UamsProperties props = m_context.getProperties();
    if (props == null) {
      props = new UamsProperties();
      m_context.setProperties(props);
    }
    Object[] entries = props.entrySet().toArray();
    String[] names = new String[entries.length];
    for (int i = 0; i < names.length; i++) {
      Map.Entry entry = (Map.Entry) entries[i];
      names[i] = entry.getKey() + "=" + entry.getValue();
    }
    return names;
  }
  /**
   * Adds a property into the module context.
   * @param key a new property key
   * @param value a new property value
   * @exception UamsIllegalArgumentException - thrown when 
   * the given property is wrong.
   */
  public void addProperty(String key, String value) throws UamsIllegalArgumentException {
    if (key == null || value == null)
      throw new UamsIllegalArgumentException("Illegal property.");
    key = key.trim();
    value = value.trim();
    if (key != null && value != null && !key.equals("") && !value.equals(""))
      m_context.getProperties().put(key, value);
    else
      throw new UamsIllegalArgumentException("Illegal property.");
  }
  /**
   * Removes a property from the module context.
   * @param key a existing property key
   */
  public void removeProperty(String key) {
    m_context.getProperties().remove(key);
  }
  /**
   * Saves the admin's module into the runtime storage.
   * @exception Exception - thrown when the operation failed.
   */
  public void save() throws Exception {
    try {
      m_om.addObject(null, m_context);
    } catch (UamsDuplicationException e) {
      m_om.setObject(null, m_context);
    }
  }
  /**
   * Removes an admin's module from the runtime storage.
   * @exception Exception - thrown when the operation failed.
   */
  public void remove() throws Exception {
    m_om.removeObject(null, m_context.getName());
  }
  /** 
   * Allows the MBean to perform any operations it needs before being registered.
   * @param mBeanServer -  The MBeanServer in which the MBean will be registered.
   * @param objectName  - The object name of the MBean.
   * @return The name of the MBean used to register the MBean. Can be null.
   * @exception Exception
   */
  public ObjectName preRegister(MBeanServer mBeanServer, ObjectName objectName) throws Exception {
    if (objectName == null)
      throw new UamsIllegalArgumentException("Illegal module context name.");
    String mcid = objectName.getKeyProperty(MCID_KEY);
    if (mcid == null || mcid.trim().equals(""))
      throw new UamsIllegalArgumentException("Illegal module context name.");
    //
    // Calling the UAMS subsystem, to get the objects runtime 
    // storage manager.
    //
    m_om = (UamsObjectManager) UamsSystem.getService(null, "UamsAdminManager");
    //
    // If the module context does not exist in the constructor,
    // it is checked against the object manager, or created a new one.
    //
    if (m_context == null) {
      try {
        m_context = (UamsModuleContext) m_om.getObject(null, mcid);
      } catch (UamsNotFoundException e) {
        m_context = new UamsModuleContext(mcid);
      }
    //
    // Check for corectness of the name.
    //  
    } else if (!mcid.equals(m_context.getName()))
      throw new UamsIllegalArgumentException("Illegal module context MBean name.");
    return objectName;
  }
  /**
   * Allows the MBean to perform any operations needed after having been registered.
   * @param aBoolean - true if the operation succeeded, false otherwise.
   */
  public void postRegister(Boolean aBoolean) {}
  /**
   * Allows the MBean to perform any operations it needs before being de-registered.
   * @exception Exception
   */
  public void preDeregister() throws Exception {}
  /**
   * Allows the MBean to perform any operations needed after having been de-registered.
   */
  public void postDeregister() {}
}
