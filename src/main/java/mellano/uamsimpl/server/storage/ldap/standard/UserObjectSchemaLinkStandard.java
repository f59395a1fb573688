package mellano.uamsimpl.server.storage.ldap.standard;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uamsimpl.server.storage.ldap.credentials.PwdLDAPRefCredential;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.NoSuchAttributeException;

/**
 * This class is responsible to perform operations on <CODE>UamsUserObject</CODE>
 * of any UAMS system.
 * It extends <CODE>DefObjectSchemaLinkStandard</CODE> and implements
 * all similar methods.
 * 
 *
 * @see mellano.uamsimpl.server.storage.ldap.standard.DefObjectSchemaLinkStandard
 */
public class UserObjectSchemaLinkStandard extends DefObjectSchemaLinkStandard
{
	/**
	 * Uams system property name for this object's repository name
	 */
	public static final String PN_LDAP_SCHEMA_USERS_REPOSITORY = 
			"ldap.manager.schemalink.users.repository";
	public static final String DEFAULT_LDAP_SCHEMA_USERS_REPOSITORY = null;
	
	public static final String PROP_NAME_SEPERATOR = ":";
	public static final String PROP_NAME_PREFIX = "PROP";
	
	/**
	 * the relative (to context base) container for this object
	 */
	protected static String m_userRepository = null;
	/**
	 * This is read once when the class loads. Later changes to the system property do not affect
	 * it.
	 */
	static
	{
		m_userRepository = UamsSystem.getProperty(
				PN_LDAP_SCHEMA_USERS_REPOSITORY, 
						DEFAULT_LDAP_SCHEMA_USERS_REPOSITORY);
	} 
	
	/**
	 * Adds new object to a directory.
	 * 
	 * @param uamsObj object to add
	 * 
	 * @throws UamsException thrown if action has failed
	 */
	@Override
	public void addObject(UamsObject uamsObj)
		throws UamsException
	{
		Attribute attrAttr = null;
		Attribute objectClassAttr = null;
		Attribute rolesAttr = null;
		String rdn = buildRdn(uamsObj.getName());
		try
		{
			//STEP1 build new entry attributes
			//STEP1.1 build the object class attribute
			objectClassAttr = new BasicAttribute("objectclass", m_doxObjectName);
			//STEP1.2 build the uamsRole attribute
			Enumeration er = ((UamsRolePlayer)uamsObj).getRoles();
			// Project defaults apply only when the object carries no roles and a processor is
			// configured. The same rule applies to properties below.
			if((er == null || !er.hasMoreElements()) && 
					m_projectParamsProcessor != null)
				//use the default implementation of the project specific class
				er = m_projectParamsProcessor.defaultUserRoles();
			rolesAttr = buildRolesAttribute(er);
			//STEP1.3 build the uamsProps attribute
			Hashtable objectProps = ((UamsPropertiesOwner)uamsObj).getProperties();
			if((objectProps == null || objectProps.isEmpty()) && 
					m_projectParamsProcessor != null)
				//use the default implementation of the project specific class
				objectProps = m_projectParamsProcessor.defaultUserProperties();
			attrAttr = buildPropertiesAttribute(objectProps);
			//STEP2 call LDAP to add entry
			ModificationItem[] mods = new ModificationItem[3];
			mods[0] = new ModificationItem(
					DirContext.ADD_ATTRIBUTE, objectClassAttr);
			mods[1] = new ModificationItem(
					DirContext.REPLACE_ATTRIBUTE, attrAttr);
			mods[2] = new ModificationItem(
					DirContext.REPLACE_ATTRIBUTE, rolesAttr);
			// This modifies an existing entry rather than creating one, so the entry at rdn must
			// already exist. The object class is added, while properties and roles overwrite any
			// current values.
			super.modifyAttributes(rdn, mods);
		}
		catch(UamsException ue) { throw ue; }
		catch(NamingException ne) {
			UamsOperationException oe = new UamsOperationException(
					800009, ne);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
			throw oe;
		}
		catch(Exception e) {
			UamsOperationException oe = new UamsOperationException(
					800010, e);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
			throw oe;
		}
	}
	
	/**
	 * Removes entry from directory.
	 * 
	 * @param objName name of the object to remove
	 * 
	 * @throws UamsException thrown if action has failed
	 */
	@Override
	public void removeObject(String objName)
		throws UamsException
	{
		Attribute objectClassAttr = null;
		Attribute attrAttr = null;
		Attribute rolesAttr = null;
		String rdn = buildRdn(objName);
		try {
			//STEP1 build modification structure
			//STEP1.1 build the object class attribute
			objectClassAttr = new BasicAttribute("objectclass", m_doxObjectName);
			//STEP1.2 build the uamsProps attribute
			attrAttr = new BasicAttribute(m_doxAttrName);
			//STEP1.3 build the uamsRole attribute
			rolesAttr = new BasicAttribute(m_doxUamsRolesAttrName);
			ModificationItem[] mods = new ModificationItem[3];
			mods[0] = new ModificationItem(
					DirContext.REMOVE_ATTRIBUTE, objectClassAttr);
			mods[1] = new ModificationItem(
					DirContext.REMOVE_ATTRIBUTE, attrAttr);
			mods[2] = new ModificationItem(
					DirContext.REMOVE_ATTRIBUTE, rolesAttr);
			try
			{
				super.modifyAttributes(rdn, mods);
			}
			catch(Exception e)
			{
				//STEP2 call LDAP to remove e try to remove by parts
				//if some attribute is not found
				if(isNoSuchAttribute(e))
				{
					// The retry order is roles, then properties, then the object class last.
					ModificationItem[] mod = new ModificationItem[1];
					mod[0] = mods[2];
					this.removeAttribute(rdn, mod);
					mod[0] = mods[1];
					this.removeAttribute(rdn, mod);
					mod[0] = mods[0];
					this.removeAttribute(rdn, mod);
				}
				else
				{
					UamsOperationException oe = new UamsOperationException(
							800009, e);
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
					throw oe;
				}
			}			
		}
		catch(UamsException ue) { throw ue; }
		catch(Exception e) 
		{
			UamsOperationException oe = new UamsOperationException(
					800010, e);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
			throw oe;
		}
	}
	
	/**
	 * Returns entry from directory.
	 * 
	 * @param objName name of the object to retrieve
	 * 
	 * @return <CODE>Object</CODE> defined object
	 * 
	 * @throws UamsException thrown if action has failed
	 */
	@Override
	public Object getObject(String objName)
		throws UamsException
	{
		String rdn = buildRdn(objName);
		UamsUser user = null;
		Attribute attr = null;
		String[] attrNames = 
			new String[]{"objectclass", 
						m_doxUamsRolesAttrName, 
						m_doxAttrName};
		// This read is outside the try block, so its exceptions reach the caller without being
		// wrapped.
		Attributes attrs = super.getAttributes(rdn, attrNames);
		try
		{
			user = new UamsUserImpl(objName);
			//STEP1 check the object class to determine what was the table
			attr = attrs.get("objectclass");
			// Unless the entry carries m_doxObjectName, any stored roles and properties are
			// ignored and defaults are used instead.
			if(checkObjectClass(attr))
			{
				//STEP2 extract uamsProperties
				//STEP2.1 extract roles
				attr = attrs.get(m_doxUamsRolesAttrName);
				addRolesToUamsObject(user, attr);
				//STEP2.2 extract properties
				attr = attrs.get(m_doxAttrName);
				addPropertiesToUamsObject(user, attr);
			}
			else
			{
				addDefaults(user);
			}
		}
		catch(NamingException ne) {
			UamsOperationException oe = new UamsOperationException(
					800009, ne);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
			throw oe;
		}
		catch(Exception e) {
			UamsOperationException oe = new UamsOperationException(
					800010, e);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
			throw oe;
		}
		// Credentials are attached on every successful read, referring back to the same rdn.
		user.setCredentials(new PwdLDAPRefCredential(rdn));
		return user;
	}
	
	/**
	 * Updates new object attributes in a directory.
	 * 
	 * @param uamsObj object to set
	 * 
	 * @throws UamsException thrown if action has failed
	 */
	@Override
	public void setObject(UamsObject uamsObj)
		throws UamsException
	{
		boolean objectClassSet = false;
		Attribute attrAttr = null;
		Attribute objectClassAttr = null;
		Attribute rolesAttr = null;
		String rdn = buildRdn(uamsObj.getName());
		try
		{
			int cnt = 0;
			ModificationItem[] mods = null;
			//STEP1 build new entry attributes
			//STEP1.1 build the object class attribute check if already set
			objectClassSet = isObjectClassSet(rdn);
			if(!objectClassSet)
			{
				objectClassAttr = new BasicAttribute(
						"objectclass", m_doxObjectName);
				mods = new ModificationItem[3];
				mods[cnt++] = new ModificationItem(DirContext.ADD_ATTRIBUTE, objectClassAttr);
			}
			else
			{
				mods = new ModificationItem[2];
			}
			//STEP1.2 build the uamsRole attribute
			Enumeration er = ((UamsRolePlayer)uamsObj).getRoles();
			rolesAttr = buildRolesAttribute(er);
			// A REPLACE with no values clears the whole attribute, so an empty role set deletes the
			// stored roles. Unlike addObject, no defaults are applied here.
			mods[cnt++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, rolesAttr);
			//STEP1.3 build the uamsProps attribute
			Hashtable objectProps = ((UamsPropertiesOwner)uamsObj).getProperties();
			attrAttr = buildPropertiesAttribute(objectProps);
			mods[cnt++] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attrAttr);
			//STEP2 call super to perform the update
			super.modifyAttributes(rdn, mods);
		}
		catch(UamsException ue) { throw ue; }
		catch(NamingException ne) {
			UamsOperationException oe = new UamsOperationException(
					800009, ne);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
			throw oe;
		}
		catch(Exception e) {
			UamsOperationException oe = new UamsOperationException(
					800010, e);
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, oe);
			throw oe;
		}		
	}
	
	/**
	 * Retrieve object matching criteria.
	 * 
	 * @param pattern filter criteria to the relative name
	 * @param sizelimit max result size
	 * 
	 * @return <CODE>UamsEnumeration</CODE>
	 * 
	 * @throws UamsException thrown if action has failed
	 */
	@Override
	public UamsEnumeration enumObjects(String pattern, long sizelimit)
		throws UamsException
	{
		// This method always throws; enumeration is not supported for users.
		UamsNotImplementedException e = new UamsNotImplementedException(
				"The method "+UserObjectSchemaLinkStandard.class.getName()+
				"enumObjects(String, int) not implemented");
		DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, e);
		throw e;
	}
	
	private String buildRdn(String name)
	{
		String rdn = buildObjRdn(name);
		// An empty object rdn leaves just the repository, so no leading comma is produced.
		if(!rdn.equals("")) rdn += ",";
		rdn += m_userRepository;
		return rdn;
	}
	
	private void addRolesToUamsObject(UamsUser obj, Attribute attr)
		throws NamingException
	{
		if(obj == null)
			return;
		Object roleName = null;
		NamingEnumeration e = null;
		if(attr == null)
		{
			if(m_projectParamsProcessor != null)
				//use default implementation of the project specific class
				e = (NamingEnumeration)m_projectParamsProcessor.defaultUserRoles();
		}
		else
		{
			e = attr.getAll();
		}
		if(e == null)
			return;
		roleName = null;
		while(e.hasMore())
		{
			roleName = e.next();
			// Every role value must be a String. Empty strings are skipped.
			if(((String)roleName).length() > 0)
			{
				obj.addRole((String)roleName);
			}	
		}
	}
	
	/**
	 * Transforms string value attribute in UAMS Properties.
	 * 
	 * @param obj <CODE>UamsUser</CODE> owner of properties
	 * @param attr <CODE>Attribute</CODE> attribute to transform
	 */
	private void addPropertiesToUamsObject(UamsUser obj, Attribute attr)
		throws NamingException
	{
		UamsProperties uamsObjectProperties = 
			new UamsProperties();
		String attrValues[] = null;
		Hashtable userProperties = null;
		//STEP1 get the values from the enumeration
		if(attr != null && attr.size() > 0)
			attrValues = convertAttribToStringArray(attr);
		//STEP2 if attrValues is not null
		//call project_specific class to process
		if(m_projectParamsProcessor != null)
		{
			if(attrValues != null)
				//pass the ldap properties
				userProperties = 
					m_projectParamsProcessor.buildUserProperties(attrValues);
			else
				//use default implementation of the project specific class
				userProperties = 
					m_projectParamsProcessor.defaultUserProperties();
		}
		//STEP3 check if project_specific has processed and vs. set
		//the properties
		if(userProperties == null)
		{
			//if not use default
			userProperties = defaultUserPropertiesProcessing(attrValues);
		}
		//STEP4 set the uams props
		if(userProperties != null)
		{
			String keyName = null;
			Enumeration e = userProperties.keys();
			while(e.hasMoreElements())
			{
				keyName = (String)e.nextElement();
				uamsObjectProperties.put(
						keyName, userProperties.get(keyName));
			}
			obj.setProperties(uamsObjectProperties);
		}
	}
	
	private void addDefaults(UamsObject obj)
		throws NamingException
	{
		this.addRolesToUamsObject((UamsUser)obj, null);
		this.addPropertiesToUamsObject((UamsUser)obj, null);
	}
	
	private boolean isObjectClassSet(String rdn)
		throws NamingException, UamsException
	{
		String[] attrNames = new String[]{"objectclass"};
		Attribute attr = null;
		Attributes attrs = super.getAttributes(rdn, attrNames);
		//STEP1 check the object class to determine what was the table
		attr = attrs.get("objectclass");
		return checkObjectClass(attr);
	}
	
	private boolean checkObjectClass(Attribute attr)
		throws NamingException
	{
		if(attr == null)
			return false;
		boolean present = false;
		NamingEnumeration e = attr.getAll();
		while(e.hasMore())
		{
			String objectName = (String)e.next();
			// The object class match ignores case, and a null attribute counts as absent.
			if(objectName.equalsIgnoreCase(
					m_doxObjectName))
			{
				present = true;
				break;
			}
		}
		return present;
	}
	
	private Attribute buildPropertiesAttribute(Hashtable props)
		throws NamingException
	{
		Attribute attrib = new BasicAttribute(m_doxAttrName);
		if(props != null) {
			Enumeration keys = props.keys();
			while(keys.hasMoreElements()) {
				String nextKey = (String)keys.nextElement();
				// This writes the "name:value" form that defaultUserPropertiesProcessing reads
				// back. A key that itself contains ':' would be split at its first colon when
				// read.
				String str = nextKey+":"+props.get(nextKey);
				attrib.add(str);
			}
		}
		return attrib;
	}
	
	private Attribute buildRolesAttribute(Enumeration er)
		throws NamingException
	{
		Attribute attrib = new BasicAttribute(m_doxUamsRolesAttrName);
		if(er != null) {
			while(er.hasMoreElements()) {
				attrib.add(er.nextElement());
			}
		}
		return attrib;
	}
	
	private void removeAttribute(String rdn, ModificationItem[] item)
	{
		try
		{
			super.modifyAttributes(rdn, item);
		}
		catch(UamsException ne)
		{
			if(!isNoSuchAttribute(ne))
				throw new RuntimeException(ne);
			//ignore
			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_USER_STORAGE,
					"Ignoring UAMS error: "+ne);
		}
		catch(Exception e) {
			DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_USER_STORAGE, e);
			if(!isNoSuchAttribute(e))
				throw new RuntimeException(e);
		}
	}
	
	private boolean isNoSuchAttribute(Exception e)
	{
		String msg = e.getMessage();
		return e instanceof NoSuchAttributeException
				|| (msg != null && msg.indexOf("NoSuchAttributeException") != -1);
	}
	
	/**
	 * Default implementation for user properties
	 * processing.
	 * NOTE: The format of the property attribute string values
	 * can be one of the following:
	 * 1) "prop_value"
	 * 2) "prop_name:prop_value"
	 * 
	 * @param props source string properties
	 * 
	 * @return Hashtable resulting UAMS properties
	 */
	public static Hashtable defaultUserPropertiesProcessing(String[] props)
	{
		if(props == null || props.length == 0) return null;
		int qnt = props.length;
		Hashtable ht = new Hashtable(qnt);
		StringTokenizer st = null;
		String keyName = null;
		String value = null;
		// This counter only advances for unnamed values, so generated keys stay dense no matter
		// how many named ones are mixed in.
		int current = 1;
		for(int cnt = 0; cnt < qnt; cnt++)
		{
			// Splitting on ":" drops empty tokens, so "a::b" gives key "a" and value "b", and "a:"
			// counts as one token and is stored whole under a PROPn key.
			st = new StringTokenizer(props[cnt], PROP_NAME_SEPERATOR);
			switch(st.countTokens())
			{
				// A value with no separator gets a generated key. For {"x", "k:v", "y"} the result
				// is PROP1="x", k="v", PROP2="y".
				case 1:
					keyName = PROP_NAME_PREFIX+(current++);
					value = props[cnt];
					break;
				case 2:
					keyName = st.nextToken();
					value = st.nextToken();
					break;
				default:
					keyName = st.nextToken();
					value = props[cnt].substring(
							keyName.length() + 1);
					break;
			}
			ht.put(keyName, value);
		}
		return ht;
	}
}
