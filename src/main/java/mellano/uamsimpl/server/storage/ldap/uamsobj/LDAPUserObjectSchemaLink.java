package mellano.uamsimpl.server.storage.ldap.uamsobj;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsUser;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

/**
 * <code>LDAPUserObjectSchemaLink</code> is used for mapping between the
 * <code>UamsUser</code> object and its representation in the LDAP.
 */
public class LDAPUserObjectSchemaLink
  extends LDAPDefObjectSchemaLink {

  /**
   * Default attribute name used for user naming context entry
   */
  public final static String LDAP_SCHEMA_USERS_REPOSITORY = "ou=Users";

  /**
   * Adds new user object
   *
   * @param obj base UAMS object (name)
   *
   * @exception UamsException
   */
    public void addObject(UamsObject obj)
	    throws UamsException {
	// Only UamsUser instances are bound. Other types and null are logged and rejected with code
	// 800003, and a null object is reported by the text "null".
	if (obj instanceof UamsUser) {
	    UamsUser user = (UamsUser) obj;

	    String rdn = buildRdn(obj.getName());
	    Attributes attrs = buildAttributes(user);
	    addObject(rdn, user, attrs);
	} else {
	    UamsOperationException oe
		= new UamsOperationException
		(800003,
		 new String[]{obj == null ? "null" : obj.getName()});
	    // The rejection is logged before it is thrown, so it is recorded even if a caller swallows
	    // the exception.
	    DebugLog.log(UamsLog.S_UAMS_ERROR,
			 UamsLog.F_UAMS_USER_STORAGE, oe);
	    throw oe;
	}

    }

  /**
   * Removes all objects corresponding to the name
   *
   * @param objName base Uams object name
   *
   * @exception UamsException
   */
  public void removeObject(String objName) throws UamsException {
    String rdn = buildRdn(objName);
    super.removeObject(rdn);
  }

  /**
   * Retrieves (any) object from the LDAP directory if such exists.
   *
   * @param objName base object name
   *
   * @exception UamsException
   */
  public Object getObject(String objName)
    throws UamsException {
    String rdn = buildRdn(objName);
    return super.getObject(rdn);
  }

  /**
   * Replaces existing object in the LDAP directory (if such exists) with the
   * new one.
   *
   * @param obj base UAMS user object
   *
   * @exception UamsException
   */
    public void setObject(UamsObject obj)
	    throws UamsException {
	if (obj instanceof UamsUser) {
	    UamsUser user = (UamsUser) obj;

	    String rdn = buildRdn(obj.getName());
	    Attributes attrs = buildAttributes(user);
	    // obj and user are the same reference here, so the bound object is the checked UamsUser.
	    super.setObject(rdn, obj, attrs);
	} else {
	    UamsOperationException oe
		= new UamsOperationException
		(800003,
		 new String[]{obj == null ? "null" : obj.getName()});
	    DebugLog.log(UamsLog.S_UAMS_ERROR,
			 UamsLog.F_UAMS_USER_STORAGE, oe);
	    throw oe;
	}
    }

  /**
   * Returns enumeration of UAMS base objects (enumeration of bound objects)
   * from the LDAP directory for the current LDAP context.
   *
   * @param filter search filter
   * @param max maximum number of objects to return
   *
   * @return   an <code>UamsEnumeration</code> enumeration object of
   *           <code>Uams</code> base objects
   *
   * @exception UamsException
   */
  public UamsEnumeration enumObjects(String filter, long max)
    throws UamsException {
    // A null name makes the base just "ou=Users", so the search covers the users container only.
    String rdn = buildRdn(null);

    // Entries added through this class always have a cn, so the default filter returns every user.
    if(filter == null)
      filter = "(cn=*)"; //All

    SearchControls ctls = new SearchControls();
    ctls.setReturningObjFlag(true);
    // A max of 0 means no count limit under JNDI SearchControls.
    ctls.setCountLimit(max);

    return enumObjects(rdn, filter, ctls);
  }

  /**
   * "jsmith" gives "cn=jsmith,ou=Users", and null or "" gives "ou=Users".
   */
  private String buildRdn(String name) {
    String rdn = buildObjRdn(name);

    if(!rdn.equals(""))
      rdn += ",";
    rdn += LDAP_SCHEMA_USERS_REPOSITORY;

    return rdn;
  }

  private Attributes buildAttributes(UamsUser user) {
    Attributes ldapObjAttributes = null;

    // Only the shared objectclass, uid and cn attributes are produced for a user.
    ldapObjAttributes = initLDAPObjectAttributes(user);

    // User properties travel with the serialized user object,
    // so no separate LDAP attributes are added for them.
    user.getProperties();

    return ldapObjAttributes;
  }


}
