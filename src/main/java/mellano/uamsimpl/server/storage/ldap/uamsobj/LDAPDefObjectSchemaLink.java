package mellano.uamsimpl.server.storage.ldap.uamsobj;

import mellano.uams.UamsObject;
import mellano.uamsimpl.server.storage.ldap.base.LDAPObjectSchemaLink;
import mellano.uamsimpl.server.storage.ldap.base.LDAPObjectSchemaLinkBase;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * <code>LDAPDefObjectSchemaLink</code> is used for mapping between the
 * default UAMS object and its representation in the LDAP.
 *
 * This implementation of the <code>LDAPObjectSchemaLink</code> provides
 * default (base) Java-object-schema-based binding functionality.
 */
public abstract class LDAPDefObjectSchemaLink
  extends LDAPObjectSchemaLinkBase
  implements LDAPObjectSchemaLink {

  /**
   * Default attribute name used for an entry name
   */
  protected final static  String LDAP_SCHEMA_ENTRY_KEY = "cn";
  /**
   * Default attribute name used for user login ID
   */
  protected final static  String LDAP_SCHEMA_USERID_KEY = "uid";

  /**
   * LDAP object class name for UAMS
   */
  private final static String[] LDAP_SCHEMA_OBJECT_CLASSES = {
                      "javaContainer",
                      "javaObject",
                      "javaSerializedObject",
                      "uamsUser",
                      "top"
                    };

  /** LDAP attribute key for object classes used in the uams object schema */
  protected final static String OBJECTCLASS = "objectclass";

  /**
   * Constructs required LDAPAttributes and fills them in with
   * a Java-object-schema based data.
   *
   * @param obj java object to build LDAP attributes for
   *
   * @return BasicAttributes based on the java object information
   */
  protected Attributes initLDAPObjectAttributes(UamsObject obj) {
    Attributes ldapObjAttributes = null;
    // Later puts that differ only in case replace the same attribute instead of adding a second
    // one.
    ldapObjAttributes = new BasicAttributes(true); // Ignore attribute name case

    // All five class names go into one multi-valued objectclass attribute, so the entry carries
    // every class at once.
    Attribute objectClassAttrib =
      new BasicAttribute(OBJECTCLASS);
    for(int i = 0; i < LDAP_SCHEMA_OBJECT_CLASSES.length; i ++)
    {
      objectClassAttrib.add(LDAP_SCHEMA_OBJECT_CLASSES[i]);
    }

    ldapObjAttributes.put(objectClassAttrib);
    // The name is stored as both uid and cn. The cn value must match the RDN from buildObjRdn,
    // e.g. "jsmith" gives cn=jsmith, uid=jsmith and RDN "cn=jsmith".
    Object uid = obj.getName();
    ldapObjAttributes.put(LDAP_SCHEMA_USERID_KEY, uid);
    ldapObjAttributes.put(LDAP_SCHEMA_ENTRY_KEY, uid);

    return ldapObjAttributes;
  }

  /**
   * Build (base) RDN based on a given name.
   *
   * @param name User object name
   *
   * @return RDN (without "ou=[ContainerRDNName],") for the user entry
   */
  protected String buildObjRdn(String name) {
    String rdn = "";

    // A null or empty name gives "" rather than "cn=", which callers use to address the container
    // itself.
    if((name != null) && !name.equals(""))
  	  rdn = LDAP_SCHEMA_ENTRY_KEY + "=" + name;

    return rdn;
  }
}
