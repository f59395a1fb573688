/*
 * Standard-schema link for roles. Every storage operation throws UamsNotImplementedException with
 * the concrete class name and the operation. Only the roles repository location and the private
 * RDN builder hold real logic. The repository is read from a property once, when the class is
 * initialised, and all instances share it.
 */
package mellano.uamsimpl.server.storage.ldap.standard;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsObject;
import mellano.uams.UamsSystem;

public class RoleObjectSchemaLinkStandard extends DefObjectSchemaLinkStandard {

   public static final String PN_LDAP_SCHEMA_ROLES_REPOSITORY = "ldap.manager.schemalink.roles.repository";
  public static final String DEFAULT_LDAP_SCHEMA_ROLES_REPOSITORY = null;

  /**
   * Static, so every instance and subclass sees the same value. The default passed for an unset
   * property is null.
   */
  static protected String m_rolesRepository = null;

  static {
    m_rolesRepository = UamsSystem.getProperty(PN_LDAP_SCHEMA_ROLES_REPOSITORY,
                                               DEFAULT_LDAP_SCHEMA_ROLES_REPOSITORY);
  }

  public void addObject(UamsObject object) throws UamsException {
    // getClass() is used, so a subclass name appears in the message.
    throw new UamsNotImplementedException(this.getClass().getName() + " - addObject() function.");
  }

  public void removeObject(String objName) throws UamsException {
    throw new UamsNotImplementedException(this.getClass().getName() +
                                          " - removeObject() function.");
  }

  /**
   * Not implemented for the standard schema.
   *
   * @param <code>objName</code> a role name.
   * @exception UamsNotImplementedException always.
   *
   */
  public Object getObject(String objName) throws UamsException {
    throw new UamsNotImplementedException(this.getClass().getName() +
                                          " - getObject() function.");
  }

  public void setObject(UamsObject object) throws UamsException {
    throw new UamsNotImplementedException(this.getClass().getName() + " - setObject() function.");
  }

  public UamsEnumeration enumObjects(String filter, long max) throws UamsException {
    throw new UamsNotImplementedException(this.getClass().getName() +
                                          " - enumObjects() function.");
  }

  /**
   * Builds an LDAP-directory relative name (RDN). This function concatenates the object
   * RDN and the roles repository.
   *
   * @param <code>name</code> a role name.
   * @return An RDN for given role.
   */
  private String buildRdn(String name) {
    // For the name "admin" and the repository "ou=roles", this gives "uid=admin,ou=roles". An
    // empty or null name skips the comma and leaves just the repository.
    String rdn = buildObjRdn(name);
    if (!rdn.equals(""))
      rdn += ",";
    rdn += m_rolesRepository;

    return rdn;
  }
}
