/*
 * Builds, in its constructor, JNDI definitions of the Java and UAMS attributes and object classes,
 * each a case-insensitive BasicAttributes with NUMERICOID, NAME and further schema keys, stored in
 * four public Hashtables keyed by element name. The two constructor flags drop EQUALITY and SUP
 * entries for servers that refuse them. checkLDAPUAMSSchema looks up every name of the four name
 * arrays in the directory's schema and reports which are missing, and the static printSchema
 * methods dump schema elements to standard output.
 */
package mellano.uamsimpl.server.storage.ldap.uamsobj;

import java.util.Hashtable;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;

/**
 * LDAP schema elements used by the UAMS storages: the Java object classes
 * and attributes (RFC 2713) and the UAMS ones, in JNDI schema form.
 * LDAP names ignore case, so uamsuser also serves the older uamsUser entries.
 */
public class LDAPSchemaDef {
	/**
	 * Prefixes that javaAttr, uamsAttr and the object class calls join to a suffix, e.g. JAVA_OID
	 * + "1.6" for javaClassName.
	 */
	protected static final String JAVA_OID = "1.3.6.1.4.1.42.2.27.4.";
	protected static final String UAMS_OID = "1.3.6.1.4.1.4203.666.11.";
	/**
	 * Syntax ids; attribute() also chooses the matching rule from them.
	 */
	protected static final String DSTRING = "1.3.6.1.4.1.1466.115.121.1.15";
	protected static final String IA5STRING = "1.3.6.1.4.1.1466.115.121.1.26";
	protected static final String OCTETS = "1.3.6.1.4.1.1466.115.121.1.40";

	/**
	 * These arrays drive checkLDAPUAMSSchema and must keep naming the same elements as the keys
	 * the constructor puts into the tables below.
	 */
	public String[] javaAttrNames = {"javaClassName", "javaCodebase", "javaSerializedData",
		"javaFactory", "javaReferenceAddress", "javaDoc", "javaClassNames"};
	public String[] uamsAttrNames = {"userparam", "roleparam", "rolelist", "rid",
		"doxattr1", "doxuamsroles"};
	public String[] javaObjectNames = {"javaContainer", "javaObject", "javaSerializedObject",
		"javaMarshalledObject", "javaNamingReference"};
	public String[] uamsObjectNames = {"guser", "uamsuser", "uamsrole", "doxobject"};

	public Hashtable ldapJavaAttrs = new Hashtable();
	public Hashtable ldapUAMSAttrs = new Hashtable();
	public Hashtable ldapJavaObjects = new Hashtable();
	public Hashtable ldapUAMSObjects = new Hashtable();

	/** Netscape servers reject matching rules and (4.1) superclasses in added definitions. */
	protected boolean m_noEquality;
	protected boolean m_noSup;

	/**
	 * netscapebug alone drops matching rules; SUP is dropped only when both flags are true. E.g.
	 * (false, true) keeps SUP but drops EQUALITY, while (true, false) drops neither.
	 */
	public LDAPSchemaDef(boolean netscape41bug, boolean netscapebug) {
		m_noEquality = netscapebug;
		m_noSup = netscapebug && netscape41bug;
		javaAttr("javaClassName", "1.6", DSTRING, true);
		javaAttr("javaCodebase", "1.7", IA5STRING, false);
		javaAttr("javaSerializedData", "1.8", OCTETS, true);
		javaAttr("javaFactory", "1.10", DSTRING, true);
		javaAttr("javaReferenceAddress", "1.11", DSTRING, false);
		javaAttr("javaDoc", "1.12", IA5STRING, false);
		javaAttr("javaClassNames", "1.13", DSTRING, false);
		// The UAMS suffixes reuse numbers such as 1.6, which stay distinct because they sit under
		// the other prefix.
		uamsAttr("userparam", "1.1", IA5STRING, true);
		uamsAttr("roleparam", "1.2", IA5STRING, true);
		uamsAttr("rolelist", "1.3", DSTRING, false);
		uamsAttr("rid", "1.4", DSTRING, true);
		uamsAttr("doxattr1", "1.5", DSTRING, false);
		uamsAttr("doxuamsroles", "1.6", DSTRING, false);
		ldapJavaObjects.put("javaContainer", objectClass(JAVA_OID + "2.1", "javaContainer",
			"top", "STRUCTURAL", new String[]{"cn"}, null));
		// javaObject is ABSTRACT and serves as SUP of the three auxiliary Java classes that
		// follow.
		ldapJavaObjects.put("javaObject", objectClass(JAVA_OID + "2.4", "javaObject", "top",
			"ABSTRACT", new String[]{"javaClassName"}, new String[]{"javaClassNames",
			"javaCodebase", "javaDoc", "description"}));
		ldapJavaObjects.put("javaSerializedObject", objectClass(JAVA_OID + "2.5",
			"javaSerializedObject", "javaObject", "AUXILIARY", new String[]{"javaSerializedData"}, null));
		ldapJavaObjects.put("javaMarshalledObject", objectClass(JAVA_OID + "2.8",
			"javaMarshalledObject", "javaObject", "AUXILIARY", new String[]{"javaSerializedData"}, null));
		ldapJavaObjects.put("javaNamingReference", objectClass(JAVA_OID + "2.7",
			"javaNamingReference", "javaObject", "AUXILIARY", null, new String[]{"javaReferenceAddress",
			"javaFactory"}));
		ldapUAMSObjects.put("guser", objectClass(UAMS_OID + "2.1", "guser", "top", "STRUCTURAL",
			new String[]{"uid"}, new String[]{"cn", "sn", "userPassword", "mail", "description"}));
		// uamsuser has no MUST list, so the null leaves that key out.
		ldapUAMSObjects.put("uamsuser", objectClass(UAMS_OID + "2.2", "uamsuser", "top", "AUXILIARY",
			null, new String[]{"userparam", "rolelist", "uid"}));
		ldapUAMSObjects.put("uamsrole", objectClass(UAMS_OID + "2.3", "uamsrole", "top", "STRUCTURAL",
			new String[]{"rid"}, new String[]{"roleparam", "rolelist", "description"}));
		ldapUAMSObjects.put("doxobject", objectClass(UAMS_OID + "2.5", "doxobject", "top", "AUXILIARY",
			null, new String[]{"doxattr1", "doxuamsroles"}));
	}

	protected void javaAttr(String name, String oid, String syntax, boolean single) {
		ldapJavaAttrs.put(name, attribute(JAVA_OID + oid, name, syntax, single));
	}

	protected void uamsAttr(String name, String oid, String syntax, boolean single) {
		ldapUAMSAttrs.put(name, attribute(UAMS_OID + oid, name, syntax, single));
	}

	protected BasicAttributes attribute(String oid, String name, String syntax, boolean single) {
		// true makes attribute ids case-insensitive.
		BasicAttributes attrs = new BasicAttributes(true);
		attrs.put("NUMERICOID", oid);
		attrs.put("NAME", name);
		attrs.put("SYNTAX", syntax);
		// OCTETS gets no matching rule, IA5STRING gets caseExactIA5Match and every other syntax
		// caseIgnoreMatch; e.g. rolelist (DSTRING) gets caseIgnoreMatch.
		if (!m_noEquality && !syntax.equals(OCTETS))
			attrs.put("EQUALITY", syntax.equals(IA5STRING) ? "caseExactIA5Match" : "caseIgnoreMatch");
		if (single)
			attrs.put("SINGLE-VALUE", "true");
		return attrs;
	}

	protected BasicAttributes objectClass(String oid, String name, String sup, String kind,
		String[] must, String[] may) {
		BasicAttributes attrs = new BasicAttributes(true);
		attrs.put("NUMERICOID", oid);
		attrs.put("NAME", name);
		if (!m_noSup)
			attrs.put("SUP", sup);
		// The kind becomes a key of its own with value true, e.g. STRUCTURAL=true.
		attrs.put(kind, "true");
		if (must != null)
			attrs.put(list("MUST", must));
		if (may != null)
			attrs.put(list("MAY", may));
		return attrs;
	}

	protected static Attribute list(String id, String[] values) {
		// One multi-valued attribute holding the values in array order.
		Attribute attr = new BasicAttribute(id);
		for (int i = 0; i < values.length; i++)
			attr.add(values[i]);
		return attr;
	}

	/** Prints every element of a schema context. */
	public static void printSchema(DirContext ctx) throws NamingException {
		// Lists the element names directly under ctx and prints each through the array overload.
		NamingEnumeration en = ctx.list("");
		while (en.hasMore()) {
			String name = ((NameClassPair)en.next()).getName();
			printSchema(ctx, new String[]{name});
		}
	}

	/** Prints the named elements of a schema context. */
	public static void printSchema(DirContext ctx, String[] names) throws NamingException {
		for (int i = 0; i < names.length; i++) {
			// A missing element prints as not defined instead of ending the loop.
			try {
				Attributes attrs = ctx.getAttributes(names[i]);
				System.out.println(names[i] + ": " + attrs);
			}
			catch (NamingException e) {
				System.out.println(names[i] + ": not defined");
			}
		}
	}

	/**
	 * Checks that the directory defines every Java and UAMS element.
	 * @return true when none is missing.
	 */
	public boolean checkLDAPUAMSSchema(DirContext ctx) throws NamingException {
		// Definitions are looked up under the AttributeDefinition and ClassDefinition contexts of
		// the schema root.
		DirContext schema = ctx.getSchema("");
		DirContext attrRoot = (DirContext)schema.lookup("AttributeDefinition");
		DirContext ocRoot = (DirContext)schema.lookup("ClassDefinition");
		// Non-short-circuit & runs every check, so each missing name is printed, not only the
		// first.
		boolean ok = check(attrRoot, javaAttrNames) & check(attrRoot, uamsAttrNames);
		ok = check(ocRoot, javaObjectNames) & check(ocRoot, uamsObjectNames) & ok;
		System.out.println(ok ? "Java and UAMS schema is complete." : "Java and UAMS schema is incomplete.");
		return ok;
	}

	protected static boolean check(DirContext root, String[] names) {
		boolean ok = true;
		for (int i = 0; i < names.length; i++) {
			try {
				// A name counts as defined when getAttributes succeeds; any NamingException marks
				// it missing.
				root.getAttributes(names[i]);
				System.out.println(names[i] + " OK");
			}
			catch (NamingException e) {
				System.out.println(names[i] + " MISSING");
				ok = false;
			}
		}
		return ok;
	}
}
