/*
 * JMX management interface of one module context. Under the standard MBean naming rule, each
 * get/set pair (type, access, startup, class name) is a read-write attribute, and the getters of
 * bind names, dependencies and properties are read-only attributes. The add, remove, save and
 * remove methods are operations. Setters and adders can refuse a value with an exception.
 */
package mellano.uamsimpl.tools.admin.mm.jmx;

import mellano.uams.UamsIllegalArgumentException;

/**
 * Management interface of ModuleContextAdmin.
 */
public interface ModuleContextAdminMBean {
  public String getType();
  public void setType(String type) throws UamsIllegalArgumentException;
  public String getAccess();
  public void setAccess(String access) throws UamsIllegalArgumentException;
  public String getStartup();
  public void setStartup(String startup) throws UamsIllegalArgumentException;
  public String getClassName();
  public void setClassName(String name) throws Exception;
  public String[] getBindNames();
  public void addBindName(String bindName) throws UamsIllegalArgumentException;
  public void removeBindName(String bindName);
  public String[] getDependencies();
  public void addDependency(String mcid) throws UamsIllegalArgumentException;
  public void removeDependency(String mcid);
  public String[] getProperties();
  public void addProperty(String key, String value) throws UamsIllegalArgumentException;
  public void removeProperty(String key);
  public void save() throws Exception;
  public void remove() throws Exception;
}
