/*
 * Holds an editable copy of an ACM environment, with its id, description, time and multi-session
 * flags and a duplicate-free list of environment item names, and moves it to and from an
 * ACMEnvironment. get reads the name, the Description, TimeRestricted and MultiSession properties
 * and the item list into this view; set writes them back. Both reject other object types with
 * UamsIllegalArgumentException and turn any failure while copying into UamsOperationException. The
 * flags travel as the strings "true" and "false".
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsVerificationException;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents an ACM Environment view.
 */
public class ACMEnvironmentView implements UamsObjectView
{
  static final long serialVersionUID= 405529411234312041L;
	
  private String environmentID;
  private String description;
  private boolean timeRestricted= false;
  protected boolean multiSession= false;
  protected Vector m_envItems= new Vector();
	    
  public static final String ENVIRONMENT_ID= "eid";
	
  /**
   * The constructor.
   */
  public ACMEnvironmentView()
  {
  }
	
  public String getEnvironmentID() {
	return environmentID;
  }
	
  public void setEnvironmentID(String environmentID) {
	this.environmentID= environmentID;
  }
	
  public String getDescription() {
	return description;
  }
	
  public void setDescription(String description) {
	this.description= description;
  }

  public boolean isTimeRestricted() {
    return timeRestricted;
  }

  public void setTimeRestricted(boolean timeRestricted) {
    this.timeRestricted= timeRestricted;
  }

  public boolean isMultiSession() {
    return multiSession;
  }

  public void setMultiSession(boolean multiSession) {
    this.multiSession= multiSession;
  }

  /**
   * Adds only when absent, so adding "a" twice leaves a single entry.
   */
  public void addEnvItem(String envItem) {
	if (!m_envItems.contains(envItem))
	  m_envItems.addElement(envItem);
  }
	
  public void removeEnvItem(String envItem) {
	m_envItems.removeElement(envItem);
  }
	
  public boolean containsEnvItem(String envItem) {
	return m_envItems.contains(envItem);
  }
	
  /**
   * Copies into a fresh array sized to the current list, so changing the returned array does not
   * alter this view.
   */
  public String[] getEnvItems() {
	String[] items= new String[m_envItems.size()];
	Enumeration elements= m_envItems.elements();
		        
	for (int i= 0; i < items.length && elements.hasMoreElements(); i++)
      items[i]= (String)elements.nextElement();
		        
	return items;
  }
	
  /**
   * Replaces the whole list; duplicates in the input collapse to their first occurrence, e.g.
   * {"a","b","a"} becomes ["a","b"]. A null array throws NullPointerException after the list has
   * already been cleared.
   */
  public void setEnvItems(String[] envItems) {
	m_envItems.clear();
	for (int i= 0; i < envItems.length; i++)
	  addEnvItem(envItems[i]);
  }

  public UamsObjectSpec getSpec() throws UamsException 
  {
	return null;
  }

  /**
   * @see mellano.uams.storage.UamsObjectView#get(UamsObject)
   */
  public UamsObject get(UamsObject obj)
	throws UamsIllegalArgumentException, UamsOperationException 
  {
	if (obj instanceof ACMEnvironment) 
    {
      ACMEnvironment env= (ACMEnvironment)obj;
      try {
        environmentID= env.getName(); 
        description= (String)env.getProperty("Description");
        
        // A missing TimeRestricted property counts as false; only "true" in any letter case turns
        // it on, so "yes" reads as false.
        timeRestricted= ((String)env.getProperty(
          "TimeRestricted", "false")).equalsIgnoreCase("true");

        // Unlike TimeRestricted, a missing MultiSession property defaults to true, while a new
        // view starts with false; an environment that never stored the flag reads back as
        // multi-session.
        multiSession= ((String)env.getProperty(
          "MultiSession", "true")).equalsIgnoreCase("true");

        // The environment's items replace this view's list through setEnvItems, so duplicates are
        // dropped here too.
        setEnvItems(env.getEnvItems());
	    return this;
   	  } 
      catch (Exception e) 
      {
	    // Any failure above, including a property that is not a String, is printed and rethrown as
	    // UamsOperationException without the original exception attached.
	    String msg = mellano.uams.UamsException.getNestedMessage( (String)null, e);
	    System.out.println(msg);
	    throw new UamsOperationException(msg);
   	  }
    } 
    else 
	  throw new UamsIllegalArgumentException("Unexpected object type on " + getClass().getName() + ".get(UamsObject object) method.");
  }

  /**
   * @see mellano.uams.storage.UamsObjectView#set(UamsObject)
   */
  public UamsObject set(UamsObject obj)
	throws UamsIllegalArgumentException, UamsException 
  {
	if (obj instanceof ACMEnvironment) 
	{
      ACMEnvironment env= (ACMEnvironment) obj;
    		
      verify();
      try 
      {
        env.setName(environmentID);
  
        env.setProperty("Description", description);
        
        // Written as the exact lowercase strings that get parses, so a set followed by get keeps
        // both flags unchanged.
        env.setProperty("TimeRestricted", 
          timeRestricted?"true":"false");
        
        env.setProperty("MultiSession",
          multiSession?"true":"false");

        env.setEnvItems(getEnvItems());
    			
        return obj;
      } 
      catch (Exception e) 
      {
	    String msg = mellano.uams.UamsException.getNestedMessage((String)null, e);
	    System.out.println(msg);
	    throw new UamsOperationException(msg);
	  }
	}
	else 
      throw new UamsIllegalArgumentException("Unexpected object type on " + getClass().getName() + ".set(UamsObject object) method.");
  }

  /**
   * @see mellano.uams.storage.UamsObjectView#setName(String)
   */
  public void setName(String name) {
	setEnvironmentID(name);
  }

  /**
   * @see mellano.uams.storage.UamsObjectView#getName()
   */
  public String getName() {
	return getEnvironmentID();
  }

  /**
   * @see mellano.uams.UamsVerification#verify()
   */
  public void verify() throws UamsVerificationException {
	//we always think it's ok
  }
	
  public Object clone() throws CloneNotSupportedException {
    ACMEnvironmentView that= (ACMEnvironmentView)super.clone();
    
    that.description= description;
    that.timeRestricted= timeRestricted;
    that.multiSession= multiSession;
	// The item Vector is cloned so adding or removing items on the copy leaves this view's list
	// alone; the item name strings themselves are shared.
	that.m_envItems= (Vector)m_envItems.clone();
	return that;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() 
  {
    StringBuffer sb= new StringBuffer();
    sb.append("Environment{ ").
      append(ENVIRONMENT_ID).append("=").append(environmentID).append(",").
      append("Description").append("=").append(description).append(",").
      append("TimeRestricted").append("=").append(timeRestricted).append(",").
      append("MultiSession").append("=").append(multiSession).append(",").
      append("EvironmentItems").append("=").append(m_envItems).
      append("}\n");
    return sb.toString();
  }
}
