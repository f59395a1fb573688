package mellano.uamsimpl.server.storage.ldap.uamsobj;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;

import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;

/**
 * <code>LDAPRoleObjectSchemaLink</code> is used for mapping between the
 * <code>UamsRole</code> object and its representation in the LDAP.
 */
public class LDAPRoleObjectSchemaLink
  extends LDAPDefObjectSchemaLink {

  /**
   * Default attribute name used for roles naming context entry
   */
  public final static  String LDAP_SCHEMA_ROLES_REPOSITORY = "ou=Roles";

  /**
   * Adds new role object
   *
   * @param obj base UAMS object (name)
   *
   * @exception UamsException
   */
  public void addObject(UamsObject obj)
    throws UamsException {
    // Only UamsRole instances are bound. Any other type is rejected before an RDN is built.
    if(obj instanceof UamsRole) {
      UamsRole role = (UamsRole)obj;

      String rdn = buildRdn(obj.getName());
      Attributes attrs = buildAttributes(role);
      // This is the inherited three-argument form, which binds the role together with its
      // attributes.
      addObject(rdn, role, attrs);
    }
    else
      throw new UamsOperationException("Attribute problem. Can not add"+
            " object of type "+ obj.getClass().getName()+" to the LDAP "+
            "directory");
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
   * @param obj base UAMS role object
   *
   * @exception UamsException
   */
  public void setObject(UamsObject obj)
    throws UamsException {
    if(obj instanceof UamsRole) {
      UamsRole role = (UamsRole)obj;

      String rdn = buildRdn(obj.getName());
      Attributes attrs = buildAttributes(role);
      super.setObject(rdn, role, attrs);
    }
    else
      throw new UamsOperationException("Attribute problem. Can not add"+
            " object of type "+ obj.getClass().getName()+" to the LDAP "+
            "directory");
  }

  /**
   * Returns enumeration of UAMS base objects (enumeration of bound objects)
   * from the LDAP directory.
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
    // A null name makes the base just "ou=Roles", so the search runs over the roles container.
    String rdn = buildRdn(null);

    // Every entry added here has a cn from initLDAPObjectAttributes, so "(cn=*)" matches them all.
    if(filter == null)
      filter = "(cn=*)"; //All

    SearchControls ctls = new SearchControls();
    // This asks for the bound Java objects in the results, not only their attributes.
    ctls.setReturningObjFlag(true);
    // A max of 0 means no count limit under JNDI SearchControls.
    ctls.setCountLimit(max);

    return enumObjects(rdn, filter, ctls);
  }

  /**
   * "admin" gives "cn=admin,ou=Roles", and null or "" gives "ou=Roles". The comma is added only
   * when there is a leaf RDN, so the result never starts with one.
   */
  private String buildRdn(String name) {
    String rdn = buildObjRdn(name);

    if(!rdn.equals(""))
      rdn += ",";
    rdn += LDAP_SCHEMA_ROLES_REPOSITORY;

    return rdn;
  }

  private Attributes buildAttributes(UamsRole role) {
    Attributes ldapObjAttributes = null;

    ldapObjAttributes = initLDAPObjectAttributes(role);

    return ldapObjAttributes;
  }
}
