package mellano.uamsimpl.server.storage.ldap.general;

import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.utils.NonRFCBase64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;

/**
 * <b>Base</b> implementation of the LDAP object schema link
 * (sub)system. This layer is to translate "Role" objects in UAMS terms to 
 * directory entries and vice versa.
 * This class uses Base LDAP connector for getting information.  
 * 
 *
 */

public class RoleObjectSchemaLinkGeneral extends DefObjectSchemaLinkGeneral{
	
	
	/**
	 * Property name for object class attribute.
	 */
	protected static final String PN_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_OBJECTCLASS =
										"ldap.manager.role.shemalink.attributes.objectclass";
	/**
	 * Default value for property name objectclass.
	 */
	protected static final String DEFAULT_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_OBJECTCLASS = "uamsrole";
	
	/**
	 * Property name for role parameters attribute.
	 */
	protected static final String PN_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_PARAMETERS = 
										"ldap.manager.role.shemalink.attributes.parameters";	
	
	/**
	 * Default value for property name parameters.
	 */
	protected static final String DEFAULT_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_PARAMETERS = "roleparam";
	
	/**
	 * Property name for rolelist attribute of user.
	 */
	protected static final String PN_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_ROLELIST = 
											"ldap.manager.role.shemalink.attributes.rolelist";
	
	/**
	 * Default value for property name rolelist.
	 */
	protected static final String DEFAULT_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_ROLELIST = "rolelist";
	

	/**
	 * attribute name holding the serialized role
	 */
	protected static String m_roleParam = UamsSystem.getProperty(PN_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_PARAMETERS,
			   							DEFAULT_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_PARAMETERS);
	
	/**
	 * object class name for object role
	 */
	protected static String m_roleObjectName = UamsSystem.getProperty(PN_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_OBJECTCLASS,
																 DEFAULT_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_OBJECTCLASS);
	
	/**
	 * rolelist attribute name for role serialization
	 */
	protected static String m_roleUamsRolesAttrName = UamsSystem.getProperty(PN_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_ROLELIST,
 																		DEFAULT_LDAP_MANAGER_ROLE_SHEMALINK_ATTRIBUTES_ROLELIST);

	
	
	/**
	 * Creates new object of <i>RoleObjectSchemaLinkGeneral</i> type.
	 * 
	 */
	public RoleObjectSchemaLinkGeneral()
	{
	}
	
	/**
	 * Adds a new role entry to the roles repository.
	 * 
	 */
	public void addObject(UamsObject object)
	throws mellano.uams.UamsException
	{
		UamsRole role = (UamsRole)object;
		Attribute roleObjClassAttr = null;
		Attribute roleParamAttr = null;
		Attribute roleIdAttr =  null;
		Attribute roleRolesAttr = null;
		Enumeration roles = null;
				
		String rdn = buildRdn(object.getName(),
								m_rolesRepository,
   								LDAP_SCHEMA_ROLEID_KEY);
		
		try
		{
			roles = role.getRoles();
			boolean hasRoles = roles.hasMoreElements(); 
			roleObjClassAttr = new BasicAttribute(OBJECTCLASS, m_roleObjectName); 
			roleIdAttr =  new BasicAttribute(LDAP_SCHEMA_ROLEID_KEY, role.getName());
			
			if(hasRoles)
			{
				roleRolesAttr = new BasicAttribute(m_roleUamsRolesAttrName);
				while(roles.hasMoreElements())
					roleRolesAttr.add(roles.nextElement());
			}
			
			if(role.getProperties() != null)
			{
			    ByteArrayOutputStream bout = new ByteArrayOutputStream();
			    ObjectOutputStream out = new ObjectOutputStream(bout);
			    out.writeObject(role);
			    out.close();
			    byte[] buf = bout.toByteArray();
			    
			    String roleParam = NonRFCBase64.encode(buf);
			    roleParamAttr = new BasicAttribute(m_roleParam, roleParam);
			}
			
			Attributes attrs = new BasicAttributes(true);	// Case ignore
			attrs.put(roleObjClassAttr);
			attrs.put(roleIdAttr);
			if (roleRolesAttr!=null) attrs.put(roleRolesAttr);
	
			if (roleParamAttr!=null)
				attrs.put(roleParamAttr);
			
			super.addObject(rdn, null, attrs);
		}
		catch(UamsDuplicationException de)
		{
			throw de;
		}
		catch(UamsException e)
		{
			e.printStackTrace();
			throw e;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new UamsOperationException(-1, UamsException.getNestedMessage(ex.getMessage(), ex));
		}
		
	}
	
	/**
	 * Removes the role entry with the given name.
	 */
	public void removeObject(String objName)
	throws UamsException
	{
		String rdn = buildRdn(objName,
								m_rolesRepository,
   								LDAP_SCHEMA_ROLEID_KEY);
		
		try
		{
			super.removeObject(rdn);
		}
		catch(UamsException e)
		{
			throw e;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new UamsOperationException(-1, UamsException.getNestedMessage(ex.getMessage(), ex));
		}
	}
	
	/**
	 * Reads the role entry with the given name.
	 * 
	 */
	public Object getObject(String objName)
	throws UamsException
	{
		String rdn = buildRdn(objName,
								m_rolesRepository,
   								LDAP_SCHEMA_ROLEID_KEY);
		UamsRole role = null;
		
		String []attrNames = new String[]{OBJECTCLASS,
										  LDAP_SCHEMA_ROLEID_KEY,
										  m_roleParam,
										  m_roleUamsRolesAttrName};

		Attributes attrs = super.getAttributes(rdn, attrNames);
		
		try
		{
			Attribute attr = null;

			attr = attrs.get(OBJECTCLASS);
			
			if(!checkObjectClass(attr, m_roleObjectName))
				throw new UamsOperationException("RoleObjectSchemaLinkGeneral : no object class : " + m_roleObjectName);
			
			Attribute propAttr = attrs.get(m_roleParam);
			
			//
			// The role is stored serialized in the m_roleParam attribute;
			// without that attribute a plain role is created.
			//
			if(propAttr != null)
			{				
	            String roleParam = (String)propAttr.get();
	            byte[] buf = NonRFCBase64.decode(roleParam);
	            ByteArrayInputStream bis = new ByteArrayInputStream(buf);
	            ObjectInputStream in = new mellano.uamsimpl.server.obj.storage.ldap.general.RoleObjectSchemaLinkGeneral.ParamInputStream(bis);
	            role = (UamsRole)in.readObject();
	            in.close();
			}
			else
				role = new UamsRoleImpl(objName);
			
			Attribute rid = attrs.get(LDAP_SCHEMA_ROLEID_KEY);
			if(rid != null)
			    role.setName((String)rid.get());
			
			Attribute roleAttr = attrs.get(m_roleUamsRolesAttrName);
			if (roleAttr != null)
			{
				Enumeration er = roleAttr.getAll();
				while(er.hasMoreElements())
				{
					role.addRole((String)er.nextElement());
				}
			}
		}
		catch(UamsException e)
		{
			throw e;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new UamsOperationException(-1, UamsException.getNestedMessage(ex.getMessage(), ex));
		}
		
		return role;
	}
	
	/**
	 * Updates existing object.
	 * 
	 * @param object	UAMS object to get updated data
	 * 
	 * @exception UamsException	Operation failed
	 */
	public void setObject(UamsObject object) 
	throws UamsException
	{
		UamsRole role = (UamsRole)object;
		boolean objectClassSet = false;
		Attribute roleObjClassAttr = null;
		Attribute roleParamAttr = null;
		Attribute roleIdAttr =  null;
		Attribute roleRolesAttr = null;
		Enumeration roles = null;
		String rdn = buildRdn(role.getName(),
								m_rolesRepository,
								LDAP_SCHEMA_ROLEID_KEY);
		
		try
		{
			roles = role.getRoles();
			boolean hasRoles = roles.hasMoreElements(); 
			
			objectClassSet = isObjectClassSet(rdn, m_roleObjectName);

			if(!objectClassSet)
				throw new UamsNotFoundException("RolerObjectSchemaLinkGeneral : no object class : " + m_roleObjectName);

			//create the attribute with objectClass = m_roleObjectName
			roleObjClassAttr = new BasicAttribute(OBJECTCLASS, m_roleObjectName); 
			//create attribute with the name as rid key
			roleIdAttr = new BasicAttribute(LDAP_SCHEMA_ROLEID_KEY, role.getName());
			//create attribute for listing roles'names
			roleRolesAttr = new BasicAttribute(m_roleUamsRolesAttrName);
			if(hasRoles)
			{
				while(roles.hasMoreElements())
					roleRolesAttr.add(roles.nextElement());
			}
			//attribute for the serialized role
			roleParamAttr = new BasicAttribute(m_roleParam);
			
			UamsProperties props = role.getProperties();
			if(props != null)
			{
			    ByteArrayOutputStream bout = new ByteArrayOutputStream();
			    ObjectOutputStream out = new ObjectOutputStream(bout);
			    out.writeObject(object);
			    out.close();
			    byte[] buf = bout.toByteArray();
			    
			    String roleParam = NonRFCBase64.encode(buf);
		       	roleParamAttr.add(roleParam);
			}
			// Create new attribute set
			Attributes attrs = new BasicAttributes(true);	// Case ignore
			attrs.put(roleObjClassAttr);
			attrs.put(roleIdAttr);
			if (hasRoles) attrs.put(roleRolesAttr);
			
			if(props != null)
				attrs.put(roleParamAttr);
				
			super.setObject(rdn, null, attrs);
		}
		catch (UamsException e)
		{
			throw e;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new UamsOperationException(-1, UamsException.getNestedMessage(ex.getMessage(), ex));
		}
		
	}
	
	/**
	 * Gets collection of objects according to filter condition.
	 * 
	 * @param filter		Expression that describes LDAP objects to be in collection
	 * @param limit			Maximum number of objects to return, 0 for no limit
	 * 
	 * @return Enumeration on found objects
	 * 
	 * @exception UamsException
	 */
	public UamsEnumeration enumObjects(	String filter, long limit) 
	throws UamsException
	{
		SearchControls searchCtr = null;
		
		if(limit != 0)
		{
			searchCtr = new SearchControls();
			searchCtr.setCountLimit(limit);
		}
		
		return searchObjects(m_rolesRepository, filter, searchCtr);
	}
}
