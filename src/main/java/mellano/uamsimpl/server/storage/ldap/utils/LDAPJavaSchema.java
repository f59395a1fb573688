/*
 * Lists, checks or rewrites the Java and UAMS parts of an LDAP server's schema from the command
 * line. The constructor first lets processCommandLine fill the static settings and choose a mode.
 * It then builds an LDAPSchemaDef from the two workaround flags, opens a context with signOn and
 * dispatches to showSchema, checkLDAPUAMSSchema or updateSchema. Element names and attribute sets
 * come from public fields of that LDAPSchemaDef, and all progress goes to standard output.
 */
package mellano.uamsimpl.server.storage.ldap.utils;

import mellano.uamsimpl.server.storage.ldap.uamsobj.LDAPSchemaDef;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * This class is a helper for management of Java attributes and classes
 * in the LDAP. It can add/delete any required objects there.
 * The user is responsible for indicating which LDAP server should be
 * used. The List operation is the default.
 *
 * <optional parameters>
 * -n<bind-dn> -p<password> -a<auth>
 * -s[n] Add/Replace Java/UAMS-related LDAP schema objects
 *       (n: Netscape schema bugs workaround)
 * -l[j] List
 * -c Check
 */
public class  LDAPJavaSchema {
  /**
   * Mode codes returned by processCommandLine; NO_VAL means no mode option was given and lands in
   * the default, list, case of the constructor's switch.
   */
  protected final static int LIST = 0;
  protected final static int UPDATE = 1;
  protected final static int CHECK = 2;
  protected final static int NO_VAL = 9999;

  /**
   * Bind settings from -n, -p and -a; while auth stays null, signOn adds no security entries to
   * the environment.
   */
  protected static String dn;
  protected static String passwd;
  protected static String auth;

  /**
   * Set only by -sn; it turns on the provider's Netscape schema-bug property in signOn and is
   * passed to the LDAPSchemaDef constructor.
   */
  protected static boolean netscapebug;

  //Workaround flag for Netscape 4.1 based servers, passed to LDAPSchemaDef.
  protected static boolean netscape41bug = true;

  /**
   * Set by -lj to skip the complete listings and print only the Java and UAMS sections.
   */
  protected static boolean listJava = false;
  /**
   * Set by -trace to dump LDAP protocol traffic to standard error.
   */
  protected static boolean traceLdap = false;
  protected static String server = "ldap://localhost:389";
  LDAPSchemaDef lsd = null;

  public static void main(String[] args) {
    new LDAPJavaSchema(args);
  }

  /**
   * Do the work here.
   */
  public LDAPJavaSchema(String[] args) {
    // processCommandLine must run first, because it sets netscapebug, which the LDAPSchemaDef
    // below is built with.
    int cmd = processCommandLine(args);
    lsd = new LDAPSchemaDef(netscape41bug, netscapebug);

    try {
      DirContext ctx = signOn();

      switch(cmd) {
        case UPDATE:
          updateSchema(ctx);
          break;
        case CHECK:
          lsd.checkLDAPUAMSSchema(ctx);
          break;
        case LIST:
        default:
          showSchema(ctx);
      }
    }
    catch(NamingException e) {
      // Naming failures from sign-on or the chosen operation end the run here; failures of single
      // elements during an update are handled inside the delete and add loops.
      e.printStackTrace();
    }
  }

  /**
   * Sign on to LDAP server using the user-provided user DN and password
   * if specified.
   */
  private static DirContext signOn() throws NamingException {
    // A DN given without -a falls back to simple authentication, as the usage text states.
    if(dn != null && auth == null)
      auth = "simple";

    Hashtable env = new Hashtable();

    env.put(Context.PROVIDER_URL, server);
    // Selects the JNDI LDAP provider shipped with the JDK, and follow makes it chase referrals on
    // its own.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.REFERRAL, "follow");

    if (auth != null) {
      env.put(Context.SECURITY_AUTHENTICATION, auth);
      env.put(Context.SECURITY_PRINCIPAL, dn);
      env.put(Context.SECURITY_CREDENTIALS, passwd);
    }

    if(netscapebug)
      env.put("com.sun.naming.netscape.schemaBugs", "true");

    // The trace property takes an output stream, here standard error.
    if (traceLdap)
      env.put("com.sun.jndi.ldap.trace.ber", System.err);

    return new InitialDirContext(env);
  }

  /**
   * Generate schema listing from the LDAP server
   */
  private void showSchema(DirContext ctx) throws NamingException {
    // Schema root of the server; AttributeDefinition, ClassDefinition and MatchingRule are
    // subtrees the JNDI LDAP provider exposes below it.
    DirContext schema = ctx.getSchema("");

    if(!listJava) {
      printHeader("Schema");
      LDAPSchemaDef.printSchema(schema);
    }

    DirContext attrRoot = (DirContext) schema.lookup("AttributeDefinition");

    if(!listJava) {
      printHeader("Attributes");
      LDAPSchemaDef.printSchema(attrRoot);
    }

    // These sections print regardless of -lj, using the name lists held by lsd.
    printHeader("Java attributes");
    LDAPSchemaDef.printSchema(attrRoot, lsd.javaAttrNames);
    printHeader("UAMS Attributes");
    LDAPSchemaDef.printSchema(attrRoot, lsd.uamsAttrNames);

    DirContext ocRoot = (DirContext) schema.lookup("ClassDefinition");

    if(!listJava) {
      printHeader("Object classes");
      LDAPSchemaDef.printSchema(ocRoot);
    }

    printHeader("Java object classes");
    LDAPSchemaDef.printSchema(ocRoot, lsd.javaObjectNames);
    printHeader("UAMS object classes");
    LDAPSchemaDef.printSchema(ocRoot, lsd.uamsObjectNames);

    if(!listJava) {
      DirContext mRools = (DirContext) schema.lookup("MatchingRule");
      printHeader("Matching rules");

      LDAPSchemaDef.printSchema(mRools);
    }
  }


  /**
   * Utility function to print out the section header
   */
  private void printHeader(String header) {
    String sep = "**************************************";
    System.out.println("");
    System.out.println(sep);
    System.out.println("         " + header);
    System.out.println(sep);
  }

  /**
   * Delete and then re-add the Java/UAMS object classes and attributes
   * in the LDAP directory schema.
   */
  private void updateSchema(DirContext ctx) throws NamingException {
    String sep = "**********";

    // Order matters: object classes are deleted before the attributes they name and attributes are
    // added before the classes that name them; UAMS elements are removed before and added after
    // the Java ones.
    DirContext classCtx = (DirContext) ctx.getSchema("").lookup("ClassDefinition");
    System.out.println(sep + " Deleting LDAP schema elements " + sep);
    System.out.println("** UAMS classes:");

    deleteLDAPEntries(classCtx, lsd.uamsObjectNames);

    System.out.println("** Java classes:");
    deleteLDAPEntries(classCtx, lsd.javaObjectNames);
    DirContext attrCtx =
      (DirContext) ctx.getSchema("").lookup("AttributeDefinition");

    System.out.println("** UAMS attributes:");
    deleteLDAPEntries(attrCtx, lsd.uamsAttrNames);
    System.out.println("** Java attributes:");
    deleteLDAPEntries(attrCtx, lsd.javaAttrNames);

    System.out.println(sep + " Adding LDAP schema elements " + sep);
    System.out.println("** Java attributes:");
    // Each Hashtable from lsd maps an element name to the attribute set used to create it.
    addLDAPEntries(attrCtx, lsd.ldapJavaAttrs);
    System.out.println("** UAMS attributes:");
    addLDAPEntries(attrCtx, lsd.ldapUAMSAttrs);

    System.out.println("** Java classes:");
    addLDAPEntries(classCtx, lsd.ldapJavaObjects);

    System.out.println("** UAMS classes:");
    addLDAPEntries(classCtx, lsd.ldapUAMSObjects);

    classCtx.close();
    attrCtx.close();

    System.out.println("Please use your directory server's administration tool to verify");
    System.out.println("the correctness of the schema.");
  }

  /**
   * Delete LDAP schema object from the context.
   */
  private void deleteLDAPEntries(DirContext attrRoot, String[] attribNames) {
    // Each failure, such as an element that does not exist yet on a first run, is printed and
    // skipped, so one missing element does not stop the update.
    for(int i = 0; i < attribNames.length; i++) {
      String attr = attribNames[i];

      System.out.print(attr);

      try {
          attrRoot.destroySubcontext(attr);
          System.out.println(" deleted");
      }
      catch(Exception e) {
        System.out.println(" not deleted.");
        e.printStackTrace();
      }
    }
  }

  /**
   * Build LDAP entries - schema objects for the LDAP context.
   */
  private void addLDAPEntries(DirContext ocRoot, Hashtable objects) {
    // Hashtable keys come back in no fixed order, so elements within one group are created in an
    // unspecified order.
    Enumeration objNames = objects.keys();

    while (objNames.hasMoreElements()) {
      String objName = (String)objNames.nextElement();

      System.out.print(objName);

      BasicAttributes attrs = (BasicAttributes)objects.get(objName);

      try {
        ocRoot.createSubcontext(objName, attrs);
        System.out.println(" is created.");
      } catch(Exception e) {
        System.out.println(" was not created.");
        e.printStackTrace();
      }
    }
  }

  /**
   * Process command-line arguments
   */
  private static int processCommandLine(String[] args) {
    int retVal = NO_VAL;
    boolean paramError = false;

    // Options are matched by prefix, so -serv must be tested before -s, or a server URL would be
    // read as an update request.
    for(int i = 0; i < args.length; i++) {
      String option = args[i];

      // printUsage ends the JVM, so -h stops the run at once.
      if(option.startsWith("-h"))
        printUsage(null);

      if(option.startsWith("-serv")) {
        server = option.substring(5);
        System.out.println(server);
      }
      else if(option.startsWith("-a"))
        auth = option.substring(2);
      else if(option.startsWith("-n"))
        dn = option.substring(2);
      else if(option.startsWith("-p"))
        passwd = option.substring(2);
      else if(option.startsWith("-trace"))
        traceLdap = true;
      else if(option.startsWith("-c")) {
        // Only one of -c, -s and -l may be given; a second mode option is reported as ambiguous
        // and marks an error.
        if(retVal == NO_VAL)
          retVal = CHECK;
        else {
          System.out.println(option + " option is ambiguous.");
          paramError = true;
        }
      }
      else if(option.startsWith("-s")) {
        if(retVal != NO_VAL) {
          System.out.println(option + " option is ambiguous.");
          paramError = true;
        }
        else {
          retVal = UPDATE;
          // Only the exact text -sn enables the workaround; -s or any other suffix is a plain
          // update.
          netscapebug = option.equals("-sn");
        }
      }
      else if(option.startsWith("-l")) {
        if(retVal != NO_VAL) {
          System.out.println(option + " option is ambiguous.");
          paramError = true;
        }
        else {
          retVal = LIST;
          listJava = option.equals("-lj");
        }
      }
      else {
        // printUsage exits, so an invalid option ends the run here without reading the rest.
        printUsage(option + " - invalid option");
        paramError = true;
      }
    }

    // Reached with paramError only after an ambiguous mode option; the empty message prints a
    // blank line before the usage and exit.
    if(paramError)
      printUsage("");

    return retVal;
  }

  /**
   * Instructions.
   */
  private static void printUsage(String msg) {
    if(msg != null) {
      System.out.println(msg);
    }

    System.out.print("Usage: ");
    System.out.println("java [-Djava.naming.provider.url=<provider_url>] \\");
    System.out.println("  Create Java+UAMS Schema [-h|-l[j]|-s[n]|-c] [-n<dn>] [-p<passwd>] [-a<auth>] [-serv<URL>]");
    System.out.println();
    System.out.println("  -h\t\tPrint the usage message");
    System.out.println("  -l[j]\t\tList schema in the directory (default)");
    System.out.println("\t\t(-lj means listing only of UAMS and Java related objects.");
    System.out.println("  -s[n]\t\tUpdate schema");
    System.out.println("\t\t(-sn means use workaround for Netscape schema bugs)");
    System.out.println("  -c\t\tCheck LDAP for Java and UAMS objects schema");
    System.out.println("  -n<dn>\tUse <dn> as the distinguished name for authentication");
    System.out.println("  -p<passwd>\tUse <passwd> as the password for authentication");
    System.out.println("  -a<auth>\tUse <auth> as the authentication mechanism");
    System.out.println("\t\t Default is 'simple' if dn specified; otherwise 'none'");
    System.out.println("  -serv<URL>\t Default is ldap://localhost:389");

    // Every call exits with status -1, including a plain -h request.
    System.exit(-1);
  }
}
