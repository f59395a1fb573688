package mellano.uamsimpl.server.storage.ldap.general;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.shared.utils.NonRFCBase64;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;

/**
 * This class is responsible for storing User object data in LDAP general scheme.
 * In General scheme single UamsUser object parameters are stored as common LDAP-
 * attributes together with the binary serialized UamsUser object.
 * <p>
 * Personalized behavior of this class can be done with structures, aggregated 
 * in 'ProjectExtender' class.
 */

public class UserObjectSchemaLinkGeneral extends DefObjectSchemaLinkGeneral {
  
  /* ----------------------------------------------- */
  public static final String PROP_NAME_SEPERATOR = ":";
  public static final String PROP_NAME_PREFIX    = "PROP";
  /* ----------------------------------------------- */

  private static final int UAMS_ATTR_COUNT = 3;
  
  protected static final String  PN_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_OBJECTCLASS =
                                       "ldap.manager.user.shemalink.attributes.objectclass";
  protected static final String  DEFAULT_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_OBJECTCLASS =
                                       "uamsuser";
  protected static final String  PN_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_PARAMETERS =
                                       "ldap.manager.user.shemalink.attributes.parameters";
  protected static final String  DEFAULT_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_PARAMETERS =
                                       "userparam";
  protected static final String  PN_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_ROLELIST =
                                       "ldap.manager.user.shemalink.attributes.rolelist";
  
  protected static final String  DEFAULT_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_ROLELIST =
                                       "rolelist";
  protected static final String  MAIN_OBJECTCLASS =
                                       "guser";
  
  protected static String m_userParam     = null;
  protected static String m_userObjectName = null;
  protected static String m_mainObjectName=null;
  protected static String m_userUamsRolesAttrName = null;

  static
  {
    m_userParam = UamsSystem.getProperty(PN_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_PARAMETERS, 
                                         DEFAULT_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_PARAMETERS);
    m_userObjectName = UamsSystem.getProperty(PN_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_OBJECTCLASS,
                                              DEFAULT_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_OBJECTCLASS);
    m_userUamsRolesAttrName = UamsSystem.getProperty(PN_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_ROLELIST,
                                                     DEFAULT_LDAP_MANAGER_USER_SHEMALINK_ATTRIBUTES_ROLELIST);

    m_mainObjectName = MAIN_OBJECTCLASS;
  }
  
  /**
   * Creates a new user in the LDAP server.
   * @param <code>object</code> an object containing user's information.
   *
   * @exception UamsOperationException if one of the following occured:
   *             <li>IOException occured during user object serialization into byte string.
   *             <li>NamingException occured while processing LDAP directory.
   *             <li>Other unresolved errors.
   */
  public void addObject(UamsObject object) throws UamsException
  {
    UamsUser user = (UamsUser) object;

    Attribute userObjClassAttr = null;
    Attribute userParamAttr = null;
    Attribute userIdAttr      = null;

    Attributes attrs = new BasicAttributes(true);
    String rdn = buildRdn(user.getName(), m_userRepository, "uid");

    try
    {
      Enumeration roles = user.getRoles();
      boolean hasRoles = roles.hasMoreElements();

      userObjClassAttr = new BasicAttribute("objectclass");
      userObjClassAttr.add(m_mainObjectName);
      userObjClassAttr.add(m_userObjectName);
      userIdAttr       = new BasicAttribute("uid", user.getName());
      
      if(m_projectParamsProcessor != null)
      {        
        addProjectObjectClassAttrs(userObjClassAttr);
             
        if (!hasRoles)
        {
          roles = m_projectParamsProcessor.defaultUserRoles();
          hasRoles = (roles != null) && roles.hasMoreElements();
        }

        buildUserProperties(user);

        m_projectParamsProcessor.writeProjectAttrs(user, attrs);
      }      
      // write UAMS user object as binary data
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bout);
      out.writeObject(object);
      out.close();

      byte[] buf = bout.toByteArray();
      String userParam = NonRFCBase64.encode(buf);
      userParamAttr = new BasicAttribute(m_userParam, userParam);

      attrs.put(userObjClassAttr);
      attrs.put(userIdAttr);
      if (hasRoles)
        attrs.put(buildRolesAttribute(roles));
      attrs.put(userParamAttr);

      super.addObject(rdn, null, attrs);
    }
    catch (UamsException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      UamsException oe = new UamsOperationException(800004, e);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
      throw oe;
    }
    catch (NamingException e)
    {
      UamsException oe = new UamsOperationException(800009, e);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
      throw oe;
    }
    catch (Exception ex)
    {
      UamsException oe = new UamsOperationException(800010, ex);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
      throw oe;
    }

  }

  /**
   * Deletes the user specified by <code>objName</code> from LDAP-server.
   * 
   * @param <code>objName</code> a username of a user for deletion.
   *
   * @exception UamsOperationException if an error occured while processing LDAP directory.
   *
   */
  public void removeObject(String objName) throws UamsException
  {
    String rdn = buildRdn(objName, m_userRepository, "uid");

    try
    {
      super.removeObject(rdn);
    }
    catch (UamsException e)
    {
      throw e;
    }
    catch (Exception ex)
    {
      UamsException oe = new UamsOperationException(800010, ex);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
      throw oe;
    }

  }

  /**
   * Gets information for user whose name equals to <code>objName</code>.
   *
   * @param <code>objName</code> a username of the user, whose data is requested.
   *
   * @exception UamsOperationException if one of the following occured:
   *             <li>IOException occured during user object deserialization from byte string.
   *             <li>NamingException occured while processing LDAP directory.
   *             <li>Other unresolved errors.
   * @exception UamsNotFoundException if the LDAP entry does not have the user object class.
   */
  public Object getObject(String objName) throws UamsException
  {
    String rdn = buildRdn(objName, m_userRepository, "uid");

    UamsUser user = null;

    String[] attrNames = new String[4];
    attrNames[0] = "objectclass";
    attrNames[1] = "uid";
    attrNames[2] = m_userParam;
    attrNames[3] = m_userUamsRolesAttrName;

    Attributes attrs = super.getAttributes(rdn, attrNames);

    try
    {
      user = new UamsUserImpl(objName);

      Attribute attr = null;

      attr = attrs.get("objectclass");
      if (!checkObjectClass(attr, m_userObjectName))
      {
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, "Object class not found: "
            + m_userObjectName);
        throw new UamsNotFoundException();
      }
      
      // read UAMS user object as binary data
      Attribute uamsParam = attrs.get(m_userParam);
      if (uamsParam != null)
      {
        String userParam =(String) uamsParam.get();
        byte[] buf = NonRFCBase64.decode(userParam);
        ByteArrayInputStream bis = new ByteArrayInputStream(buf);
        ObjectInputStream in = new mellano.uamsimpl.server.obj.storage.ldap.general.RoleObjectSchemaLinkGeneral.ParamInputStream(bis);
        user =(UamsUser) in.readObject();
        in.close();
     }
  
      Attribute userId =attrs.get("uid");
      if (userId != null)
      {
        user.setName((String) userId.get());
      }

      Attribute roleattr = attrs.get(m_userUamsRolesAttrName);

      if (roleattr != null)
      {
        Enumeration er = roleattr.getAll();

        while (er.hasMoreElements()) {
          user.addRole((String) er.nextElement());
        }
      }
      
      if (m_projectParamsProcessor != null)
      {
        String[] mapNames = m_projectParamsProcessor.getSchemaAttrs();
        Attributes mapAttrs = super.getAttributes(rdn, mapNames);
      
        m_projectParamsProcessor.readProjectAttrs(mapAttrs, user);
      }
       return user;
    }
    catch (UamsException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      UamsException oe = new UamsOperationException(800005, e);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
      throw oe;
    }
    catch (NamingException e)
    {
      UamsException oe = new UamsOperationException(800009, e);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
      throw oe;
    }
    catch (Exception ex)
    {
      UamsException oe = new UamsOperationException(800010, ex);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
      throw oe;
    }

  }

  /**
   * Replaces attribute values of user.
   *
   * @param <code>object</code> an object containing information about user, whose
   *            data are now reset. The user name is used to find
   *            correspondent user object in <code>directory database</code>.
   *
   * @exception UamsNotFoundException if the LDAP entry does not have the user object class.
   * @exception UamsOperationException if an error occured while processing LDAP directory.
   *
   */
  public void setObject(UamsObject object) throws UamsException
  {
    UamsUser user = (UamsUser) object;
    boolean objectClassSet = false;
    
    Attribute userObjClassAttr = null;
    Attribute userParamAttr = null;
    Attribute userIdAttr      = null;
    
    Attributes attrs = new BasicAttributes(true);

    String rdn = buildRdn(user.getName(), m_userRepository, "uid");

    try
    {
      Enumeration roles = user.getRoles();
      boolean hasRoles = roles.hasMoreElements();

      objectClassSet = isObjectClassSet(rdn, m_userObjectName);
      if (!objectClassSet)
      {
        DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, "Object class not found: "
            + m_userObjectName);
        throw new UamsNotFoundException();
      }

      userObjClassAttr = new BasicAttribute("objectclass");
      userObjClassAttr.add(m_mainObjectName);
      userObjClassAttr.add(m_userObjectName);
      userIdAttr = new BasicAttribute("uid",user.getName());
      
      // write UAMS user object as binary data
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bout);
      out.writeObject(object);
      out.close();

      byte[] buf = bout.toByteArray();
      String userParam = NonRFCBase64.encode(buf);
      userParamAttr = new BasicAttribute(m_userParam, userParam);
     
     if(m_projectParamsProcessor != null)
     {    
       addProjectObjectClassAttrs(userObjClassAttr);
       
       if (!hasRoles)
       {
         roles = m_projectParamsProcessor.defaultUserRoles();
         hasRoles = (roles != null) && roles.hasMoreElements();
       }
       
       m_projectParamsProcessor.writeProjectAttrs(user, attrs);
      } 


      attrs.put(userObjClassAttr);
      attrs.put(userIdAttr);
      if (hasRoles)
        attrs.put(buildRolesAttribute(roles));
      attrs.put(userParamAttr);
 
      super.setObject(rdn, null, attrs);
    }
    catch (UamsException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      UamsException oe = new UamsOperationException(800004, e);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
      throw oe;
    }
    catch (NamingException e)
    {
      UamsException oe = new UamsOperationException(800009, e);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
      throw oe;
    }
    catch (Exception ex)
    {
      UamsException oe = new UamsOperationException(800010, ex);
      DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
      throw oe;
    }
  }

  /**
   * Searches UAMS users within the user repository and returns enumeration with found results.
   *
   * @param <code>filter</code> a LDAP search filter.
   * @param <code>max</code> a number of directory elements requested. If 0, then no limits exist.
   *            Note, that may be limits imposed by LDAP server by default.
   * @return A UamsEnumeration instance with found <code>UamsUser</code> objects.
   *
   */
  public UamsEnumeration enumObjects(String filter, long max) throws UamsException
  {
    SearchControls searchCtr = null;
    if (max != 0)
    {
      searchCtr = new SearchControls();
      searchCtr.setCountLimit(max);
    }

    return searchObjects(m_userRepository, filter, searchCtr);
  }

  
  /**
   * This function add project-depended objectclasses
   * for user object. 
   * @param <code>attr</code> a attribute for appending needed objectclasses.
   *
   */    
  public void addProjectObjectClassAttrs(Attribute attr)
  {
    Enumeration objAttr = null;
        
    objAttr = m_projectParamsProcessor.buildObjectClassAttrs();
    
    while(objAttr.hasMoreElements())
    {
      attr.add(objAttr.nextElement());
    }
  }
  
 /**
   * builds user role attribute.
   *
   * @param <code>er</code> an Enumeration with strings - role names.
   *
   * @return An attribute containing supplied role names.
   */

  public Attribute buildRolesAttribute(Enumeration er) throws NamingException
  {
    Attribute attrib = new BasicAttribute(m_userUamsRolesAttrName);

    if(er != null)
    {
      while (er.hasMoreElements())
           attrib.add(er.nextElement());
    }


    return attrib;
  }
  
  protected UamsUser buildUserProperties(UamsUser user) throws UamsVerificationException 
  {
    Hashtable defaults = m_projectParamsProcessor.defaultUserProperties(); 
     
    if ((defaults == null) || (defaults.isEmpty())) 
      return user;
    
    // fill in only properties the user does not have yet
    Enumeration  keys = defaults.keys();
    String key = null;
    
    while (keys.hasMoreElements())
    {
      key = (String) keys.nextElement(); 
      
      if (user.getProperty(key) == null)
        user.setProperty(key,defaults.get(key));
    } 
    return user;
}
    
}
