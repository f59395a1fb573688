/*
 * Runs an interactive text console that logs a user in and then creates, edits, stores, searches
 * and deletes Uams users, roles, namespaces, resources and rule policies. main logs in through the
 * login service and warns about an expiring account or password. It then hands the session ticket
 * and the data manager to a CmdLoop and logs out once the loop ends. CmdLoop keeps one current
 * object in m_obj; the add, set, rem and get commands copy it to or from the repository. While a
 * policy is current, a stack of rules and switch numbers records the position in the rule tree,
 * and the rule commands act on its top.
 */
package mellano.uamsimpl.client.ejb.admin;

import mellano.uams.EffectiveDateOwner;
import mellano.uams.UamsCredential;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsExpirable;
import mellano.uams.UamsExpirableCredential;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsProperties;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsRole;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserInfo;
import mellano.uams.UamsVerificationException;
import mellano.uams.authz.pdp.UamsDirection;
import mellano.uams.authz.policy.UamsPolicy;
import mellano.uams.authz.policy.UamsPolicyRule;
import mellano.uams.authz.policy.UamsRulePolicy;
import mellano.uams.cred.UamsClientTokenCredentialService;
import mellano.uams.crypto.UamsCryptoResource;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.interactive.InteractiveLoginService;
import mellano.uams.obj.UamsNamespace;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsDataManager;
import mellano.uamsimpl.shared.authz.policy.UamsAndRulePolicyStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsOrRulePolicyStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsRuleAdjudicationStrategy;
import mellano.uamsimpl.shared.authz.policy.UamsRulePolicyImpl;
import mellano.uamsimpl.shared.authz.policy.rule.UamsMultiRule;
import mellano.uamsimpl.shared.authz.policy.rule.UamsSwitchRule;
import mellano.uamsimpl.shared.credentials.ClientTokenCredential;
import mellano.uamsimpl.shared.obj.impl.resource.UamsClassResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsCryptoResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsEjbResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsGuiResourceSpec;
import mellano.uamsimpl.shared.obj.impl.resource.UamsUrlResourceSpec;
import mellano.uamsimpl.shared.service.UamsSystemPropertiesReader;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * This class is an admin tool for Uams based clients.
 */
public class Admin {

  static final String USAGE = "Usage: java <package>.Admin [-VERBOSE]";
  public static final String TARGET_NAME_KEY = "target_name";
  public static final String REQ_FLAGS_KEY = "req_flags";
  public static final String REQ_TIME_KEY = "req_time";
  /**
   * Argument that turns on verbose mode. It is matched without regard to case and may appear
   * anywhere among the arguments.
   */
  public static final String VERBOSE = "-VERBOSE";
  /**
   * Prefix for warnings printed when a named policy or role cannot be fetched; in both cases the
   * name is still applied to the current object.
   */
  public static final String WARNING = "Warning! ";

  /**
   * Server address that main publishes as a system property before it looks up the data manager
   * service.
   */
  static String url = "t3://localhost:7001";
  /**
   * Session ticket from the login context. It doubles as the session object passed to every later
   * service and data manager call, including each call made by CmdLoop.
   */
  static String ticket = null;
  /**
   * When true, swallowed exceptions print their stack traces, and the duplicate and not-found
   * cases of the repository commands rethrow to loop instead of printing a short message.
   */
  static boolean verbose = false;

  public static void main(String[] args) {

    // Only the verbose switch is recognised; every other argument is ignored, and a null array is
    // tolerated.
    if (args != null)
      for (int i = 0; i < args.length; i++) {
        if (args[i].equalsIgnoreCase(VERBOSE)) {
          verbose = true;
          System.out.println("-- VERBOSE MODE --");
        }
      }

    InteractiveLoginService ils;
    UamsDataManager um;

    try {
      Object obj = null;
      // The login service is looked up with a null session, because no ticket exists until login
      // succeeds.
      ils = (InteractiveLoginService) UamsSystem.getService(obj, "UamsLogin");

      UamsLoginContext ctx = ils.login();
      // Any status other than 1 ends the program at once with exit code 0, before any service
      // other than login has been used.
      if (ctx.getStatus() != 1) {
        System.out.println("login failed: status " + ctx.getStatus());
        System.exit(0);
      }
      Hashtable profile = ctx.getProfile();
      System.out.println("profile: " + profile + "\n");

      // The address is published before the data manager lookup below and is not read again
      // anywhere in this class.
      System.setProperty("weblogic.server.url", url);

      // The ticket string serves as the session for all later calls, both here and in the command
      // loop.
      ticket = ctx.getTicket();
      Object session = ticket;
      um = (UamsDataManager) UamsSystem.getService(session, "UamsDataManager");

      // The user status is a bit set; each of the two checks below tests a single flag in it.
      long uSt = ctx.getUserStatus();
      UamsUser uu = null;
      int m_userType = um.getTypeId("mellano.uams.UamsUser");
      try {
        // The logged-in user is fetched with the ticket as both session and name. A failure leaves
        // uu null, which only skips the expiry warnings below.
        uu = (UamsUser) um.getObject(ticket, ticket, m_userType);
      } catch (UamsException e) {
        if (verbose) e.printStackTrace();
      }

      // check if user account is going to expire
      if (uu != null && (uSt & UamsUserInfo.ACCOUNT_EXPIRING) != 0) {
        long accExpiration = uu.getExpiration();
        // Whole days left, truncated by integer division: an expiry 36 hours away gives 129600000
        // / 86400000 = 1 day. An expiry already past gives zero or a negative count.
        long inTime = (accExpiration - System.currentTimeMillis()) / (24 * 60 * 60 * 1000);
        System.out.println("Account will expire in " + inTime + " days on " + new Date(accExpiration));
      }

      // check if user account password is going to be expire
      if (uu != null && (uSt & UamsUserInfo.CREDENTIAL_EXPIRING) != 0) {
        UamsCredential cr = uu.getCredentials();
        // Only an expirable credential carries a date to print; any other credential type gets the
        // generic notice instead.
        if (cr instanceof UamsExpirableCredential) {
          long credExp = ((UamsExpirableCredential) cr).getExpiration();
          long inTime = (credExp - System.currentTimeMillis()) / (24 * 60 * 60 * 1000);
          System.out.println("Password will expire in " + inTime + " days on " + new Date(credExp));
        } else System.out.println("Password will is about to expire, please contact your representative");
      }

      if (verbose)
        System.out.println("ticket: <" + ticket + ">\n");
      // The loop returns only after quit or at end of input, and logout then runs with the same
      // ticket. An exception anywhere above skips logout and goes straight to the handler below.
      CmdLoop cmd = new CmdLoop(session, um);
      cmd.loop();
      ils.logout(ticket);
    } catch (Exception e) {
      System.out.println("Exception: " + e);
      e.printStackTrace();
    }

    // Normal completion and failure both exit with status 0.
    System.exit(0);
  }

  /**
   * Class for holding admin console commands.
   */
  static class Command {

    /**
     * Word typed at the prompt; getCommand compares it exactly, so case matters.
     */
    private String name;
    /**
     * Argument text shown only in help output. The arguments themselves are read by each branch of
     * CmdLoop.loop, not through this field.
     */
    private String params;
    private String description;
    /**
     * Code that the switch in CmdLoop.loop selects on.
     */
    private int command;

    public Command(String name, String params, String description, int command) {
      this.name = name;
      this.params = params;
      this.description = description;
      this.command = command;
    }

    public String getName() {
      return name;
    }

    public String getParams() {
      return params;
    }

    public String getDescription() {
      return description;
    }

    public int getCommand() {
      return command;
    }

    /**
     * Exact, case-sensitive comparison, so "USER" does not match "user".
     */
    public boolean isCommand(String other) {
      return name.equals(other);
    }

    /**
     * Pads the name to 12 characters and the params to 25 before each tab, so help lines align in
     * columns. For "user" with params "name" this adds 8 spaces after the name and 21 after
     * "name". Longer values are left as they are, neither cut nor padded.
     */
    @Override
    public String toString() {
      StringBuffer buf = new StringBuffer(name);

      if (name.length() < 12)
        for (int i = name.length(); i < 12; i++)
          buf.append(' ');

      buf.append("\t").append(params);

      if (params.length() < 25)
        for (int i = params.length(); i < 25; i++)
          buf.append(' ');

      buf.append("\t").append(description);

      return buf.toString();
    }
  }

  /**
   * Interactive command loop for managing Uams objects.
   */
  static class CmdLoop {

    /**
     * Recursion limit for showAllRoles. A role chain that leads back to an earlier role would
     * otherwise recurse without end; at this depth it prints a notice and stops.
     */
    static final int MAX_ROLE_DEPTH = 256;

    /**
     * Set whenever the typed word matches no command or getStringToken rejects a token. loop's
     * default branch then prints a notice and suggests commands that share the prefix.
     */
    static final int CMD_UNKNOWN = 0;

    /**
     * Each CMD_ code only needs to be unique, since loop's switch is its sole consumer. The paired
     * Command carries the typed name, the help text and the code.
     */
    static final int CMD_NEW_USER = 1;
    static final Command COMMAND_NEW_USER =
            new Command("user", "name", "create new local user", CMD_NEW_USER);
    static final int CMD_NEW_ROLE = 2;
    static final Command COMMAND_NEW_ROLE =
            new Command("role", "name", "create new local role", CMD_NEW_ROLE);
    static final int CMD_NEW_NAMESPACE = 3;
    static final Command COMMAND_NEW_NAMESPACE =
            new Command("namespace", "name", "create new local namespace", CMD_NEW_NAMESPACE);
    static final int CMD_NEW_RESOURCE = 4;
    static final Command COMMAND_NEW_RESOURCE =
            new Command("resource", "", "create new local resource", CMD_NEW_RESOURCE);
    static final int CMD_NEW_POLICY = 5;
    static final Command COMMAND_NEW_POLICY =
            new Command("policy", "name", "create new local policy", CMD_NEW_POLICY);
    static final int CMD_DEL_OBJECT = 6;
    /**
     * del only drops the console's reference to the current object; the repository is not touched.
     */
    static final Command COMMAND_DEL_OBJECT =
            new Command("del", "name", "delete local object", CMD_DEL_OBJECT);
    static final int CMD_SET_PWD = 10;
    /**
     * The date argument is optional and must be in double quotes on the same line as the password.
     */
    static final Command COMMAND_SET_PWD =
            new Command("pwd", "password [\"dd/MM/yyyy\"]", "set password of the current user", CMD_SET_PWD);
    static final int CMD_ADD_ROLE = 11;
    static final Command COMMAND_ADD_ROLE =
            new Command("addrole", "name", "add role to the current object", CMD_ADD_ROLE);
    static final int CMD_REM_ROLE = 12;
    static final Command COMMAND_REM_ROLE =
            new Command("remrole", "name", "remove role from the current object", CMD_REM_ROLE);
    static final int CMD_SET_PROP = 13;
    /**
     * The type word picks the conversion in parseString; an unrecognised type keeps the value as
     * text, but all three tokens are still required.
     */
    static final Command COMMAND_SET_PROP =
            new Command("setprop", "type key value", "set property to the current object", CMD_SET_PROP);
    static final int CMD_REM_PROP = 14;
    static final Command COMMAND_REM_PROP =
            new Command("remprop", "key", "remove property from the current object", CMD_REM_PROP);
    static final int CMD_GET_PROPS = 15;
    static final Command COMMAND_GET_PROPS =
            new Command("getprop", "", "print all object properties", CMD_GET_PROPS);
    static final int CMD_SET_EXPR_DATE = 16;
    static final Command COMMAND_SET_EXPR_DATE =
            new Command("setexpdate", "\"dd/MM/yyyy\"", "set object expiration date", CMD_SET_EXPR_DATE);
    static final int CMD_SET_EFF_DATE = 17;
    static final Command COMMAND_SET_EFF_DATE =
            new Command("seteffdate", "\"dd/MM/yyyy\"", "set object effective date", CMD_SET_EFF_DATE);
    static final int CMD_ROLE_LIST = 18;
    static final Command COMMAND_ROLE_LIST =
            new Command("rolelist", "", "show all roles of the current objects", CMD_ROLE_LIST);
    static final int CMD_UPDATE_CRYPTO = 19;
    static final Command COMMAND_UPDATE_CRYPTO =
            new Command("setcrypto", "", "update crypto resource definitions", CMD_UPDATE_CRYPTO);
    static final int CMD_SET_CTC = 20;
    static final Command COMMAND_SET_CTC =
            new Command("setctc", "", "create CTC credentials for this user", CMD_SET_CTC);
    static final int CMD_REM_CTC = 21;
    static final Command COMMAND_REM_CTC =
            new Command("remctc", "", "remove CTC credentials for this user", CMD_REM_CTC);
    static final int CMD_FLAGS = 22;
    /**
     * The first character of the argument is always taken as the sign; see setFlags.
     */
    static final Command COMMAND_FLAGS =
            new Command("flags", "[+|-]Flags",
                    "set/clear account flags where 'Flags' is one or more of:\n\t\t" +
                            "A - active\n\t\t" +
                            "D - disabled\n\t\t" +
                            "L - locked\n\t\t" +
                            "N - never expired", CMD_FLAGS);

    /**
     * The four repository commands take no argument. They work from the current object, its name
     * and its type.
     */
    static final int CMD_ADD_OBJECT = 30;
    static final Command COMMAND_ADD_OBJECT =
            new Command("add", "", "add current object to uams repository", CMD_ADD_OBJECT);
    static final int CMD_REM_OBJECT = 31;
    static final Command COMMAND_REM_OBJECT =
            new Command("rem", "", "remove current object from uams repository", CMD_REM_OBJECT);
    static final int CMD_SET_OBJECT = 32;
    static final Command COMMAND_SET_OBJECT =
            new Command("set", "", "set current object to uams repository", CMD_SET_OBJECT);
    static final int CMD_GET_OBJECT = 33;
    static final Command COMMAND_GET_OBJECT =
            new Command("get", "", "get object from uams repository with current name", CMD_GET_OBJECT);

    static final int CMD_SEARCH_OBJECT = 40;
    /**
     * The filter is taken as the raw rest of the input line, read without the tokenizer.
     */
    static final Command COMMAND_SEARCH_OBJECT =
            new Command("search", "Object ResSize Filter",
                    "search objects at uams repository where " +
                            "\n\t\t'Object'  is object type\n\t\t" +
                            "'ResSize' is a maximal object number of a search\n\t\t" +
                            "'Filter'  is RFC 2254 filter", CMD_SEARCH_OBJECT);
    static final int CMD_SEARCH_NAME = 41;
    static final Command COMMAND_SEARCH_NAME =
            new Command("list", "Object ResSize Filter",
                    "search objects' names at uams repository where " +
                            "\n\t\t'Object'  is object type\n\t\t" +
                            "'ResSize' is a maximal object names number of a search\n\t\t" +
                            "'Filter'  is RFC 2254 filter", CMD_SEARCH_NAME);
    static final int CMD_PRN_OBJECT = 42;
    static final Command COMMAND_PRN_OBJECT =
            new Command("print", "", "print current object", CMD_PRN_OBJECT);
    static final int CMD_HELP = 43;
    static final Command COMMAND_HELP =
            new Command("help", "", "help on all valid commands for the current object/state", CMD_HELP);
    static final int CMD_HELP_CMD = 44;
    static final Command COMMAND_HELP_CMD =
            new Command("helpcmd", "command", "help on given command", CMD_HELP_CMD);
    static final int CMD_HELP_ALL = 45;
    static final Command COMMAND_HELP_ALL =
            new Command("helpall", "", "help on all administration commands", CMD_HELP_ALL);
    static final int CMD_QUIT = 46;
    static final Command COMMAND_QUIT =
            new Command("quit", "", "quit", CMD_QUIT);
    static final int CMD_SET_POLICY = 50;
    static final Command COMMAND_SET_POLICY =
            new Command("setpolicy", "name", "set protecting policy of the current resource", CMD_SET_POLICY);
    static final int CMD_GET_POLICY = 51;
    static final Command COMMAND_GET_POLICY =
            new Command("getpolicy", "name", "get protecting policy of the current resource", CMD_GET_POLICY);
    static final int CMD_REM_POLICY = 52;
    static final Command COMMAND_REM_POLICY =
            new Command("rempolicy", "name", "remove protecting polic of the current resource", CMD_REM_POLICY);

    static final int CMD_ADD_RULE = 60;
    static final Command COMMAND_ADD_RULE =
            new Command("addrule", "type name",
                    "add rule to the current object", CMD_ADD_RULE);
    static final int CMD_REMOVE_RULE = 61;
    static final Command COMMAND_REMOVE_RULE =
            new Command("remrule", "name", "remove rule from the current object", CMD_REMOVE_RULE);
    static final int CMD_GET_RULE = 62;
    static final Command COMMAND_GET_RULE =
            new Command("getrule", "name", "get rule of the current object", CMD_GET_RULE);
    static final int CMD_RULES_LIST = 63;
    static final Command COMMAND_RULES_LIST =
            new Command("rulelist", "", "list all rules of the current object", CMD_RULES_LIST);
    static final int CMD_RULES_CLASSES = 64;
    static final Command COMMAND_RULES_CLASSES =
            new Command("ruleclasses", "", "list all configured rule classes", CMD_RULES_CLASSES);
    static final int CMD_GET_ADJUDICATION = 65;
    static final Command COMMAND_GET_ADJUDICATION =
            new Command("getadj", "", "print current object adjudication strategy", CMD_GET_ADJUDICATION);
    static final int CMD_SET_ADJUDICATION = 66;
    static final Command COMMAND_SET_ADJUDICATION =
            new Command("setadj", "type", "print current object adjudication strategy where 'type' is " +
                    "\n\t\t0 - AND adjudication\n\t\t1 - OR  adjudication", CMD_SET_ADJUDICATION);
    static final int CMD_SET_SWITCH = 67;
    static final Command COMMAND_SET_SWITCH =
            new Command("switch", "number", "select current switch of Switch rule", CMD_SET_SWITCH);

    static final int CMD_RULE_METHOD = 70;
    static final Command COMMAND_RULE_METHOD =
            new Command("rulemtd", "number", "invoke rule method", CMD_RULE_METHOD);
    static final int CMD_RULE_METHODS = 71;
    static final Command COMMAND_RULE_METHODS =
            new Command("rulemtds", "", "list all available rule methods with their params", CMD_RULE_METHODS);
    static final int CMD_UP_ONE_LEVEL = 72;
    static final Command COMMAND_UP_ONE_LEVEL =
            new Command("up", "", "go one level up at the policy/rule object tree", CMD_UP_ONE_LEVEL);

    /**
     * The only table getCommand searches, so a Command left out of it can never be typed. The
     * order matters only for prefix suggestions, which are printed in this order.
     */
    static final Command COMMANDS[] = {
            COMMAND_NEW_USER, COMMAND_NEW_ROLE, COMMAND_NEW_NAMESPACE, COMMAND_NEW_RESOURCE, COMMAND_NEW_POLICY, COMMAND_DEL_OBJECT,
            COMMAND_SET_PWD, COMMAND_ADD_ROLE, COMMAND_REM_ROLE, COMMAND_SET_PROP, COMMAND_REM_PROP, COMMAND_GET_PROPS,
            COMMAND_SET_EXPR_DATE, COMMAND_SET_EFF_DATE, COMMAND_ROLE_LIST, COMMAND_FLAGS, COMMAND_SET_CTC, COMMAND_REM_CTC,
            COMMAND_ADD_OBJECT, COMMAND_REM_OBJECT, COMMAND_SET_OBJECT, COMMAND_GET_OBJECT,
            COMMAND_SEARCH_OBJECT, COMMAND_SEARCH_NAME, COMMAND_PRN_OBJECT, COMMAND_SET_POLICY, COMMAND_GET_POLICY, COMMAND_REM_POLICY,
            COMMAND_UPDATE_CRYPTO, COMMAND_ADD_RULE, COMMAND_REMOVE_RULE, COMMAND_GET_RULE,
            COMMAND_RULES_LIST, COMMAND_RULES_CLASSES, COMMAND_GET_ADJUDICATION, COMMAND_SET_ADJUDICATION,
            COMMAND_SET_SWITCH, COMMAND_RULE_METHOD, COMMAND_RULE_METHODS, COMMAND_UP_ONE_LEVEL,
            COMMAND_HELP, COMMAND_HELP_CMD, COMMAND_HELP_ALL, COMMAND_QUIT
    };

    /**
     * The groups below serve only help and helpAll, which print them according to the current
     * object and rule-stack state; they do not limit which commands actually run.
     */
    static final Command COMMANDS_OTHER[] = {
            COMMAND_HELP, COMMAND_HELP_CMD, COMMAND_HELP_ALL, COMMAND_QUIT
    };

    static final Command COMMANDS_OBJECT[] = {
            COMMAND_ADD_OBJECT, COMMAND_REM_OBJECT, COMMAND_SET_OBJECT, COMMAND_GET_OBJECT, COMMAND_PRN_OBJECT
    };

    static final Command COMMANDS_LOCAL[] = {
            COMMAND_NEW_USER, COMMAND_NEW_ROLE, COMMAND_NEW_NAMESPACE, COMMAND_NEW_RESOURCE,
            COMMAND_NEW_POLICY, COMMAND_DEL_OBJECT, COMMAND_SEARCH_OBJECT, COMMAND_SEARCH_NAME,
    };

    static final Command COMMANDS_ROLE_OWNER[] = {
            COMMAND_ADD_ROLE, COMMAND_REM_ROLE, COMMAND_ROLE_LIST
    };

    static final Command COMMANDS_PROPS_OWNER[] = {
            COMMAND_SET_PROP, COMMAND_REM_PROP, COMMAND_GET_PROPS
    };

    static final Command COMMANDS_USER[] = {
            COMMAND_SET_PWD, COMMAND_SET_EXPR_DATE, COMMAND_SET_EFF_DATE, COMMAND_FLAGS,
            COMMAND_SET_CTC, COMMAND_REM_CTC
    };

    static final Command COMMANDS_RESOURCE[] = {
            COMMAND_SET_POLICY, COMMAND_GET_POLICY, COMMAND_REM_POLICY, COMMAND_UPDATE_CRYPTO
    };

    static final Command COMMANDS_RULE_OWNER[] = {
            COMMAND_ADD_RULE, COMMAND_REMOVE_RULE, COMMAND_GET_RULE, COMMAND_RULES_LIST,
            COMMAND_RULES_CLASSES, COMMAND_GET_ADJUDICATION, COMMAND_SET_ADJUDICATION
    };
    static final Command COMMANDS_RULE[] = {
            COMMAND_RULE_METHOD, COMMAND_RULE_METHODS
    };

    static final Command COMMANDS_POLICY[] = {
            COMMAND_UP_ONE_LEVEL
    };

    /**
     * Shown when a switch number sits on top of the rule stack: the rule-owner commands plus "up".
     */
    static final Command COMMANDS_SWITCH_RULE[] = {
            COMMAND_ADD_RULE, COMMAND_REMOVE_RULE, COMMAND_GET_RULE, COMMAND_RULES_LIST,
            COMMAND_RULES_CLASSES, COMMAND_GET_ADJUDICATION, COMMAND_SET_ADJUDICATION, COMMAND_UP_ONE_LEVEL
    };

    /**
     * Prefix newRule tries when a rule type cannot be loaded as a full class name.
     */
    static final String RULES_DEFAULT_PACKAGE = "mellano.uamsimpl.shared.authz.policy.rule.";
    /**
     * Property key whose string array lists rule class names. "ruleclasses" prints them with their
     * indices, and addrule accepts those indices in place of a name.
     */
    static final String RULES_CLASSES = "rules.classes";
    /**
     * Service name of the properties reader looked up in the constructor.
     */
    static final String UAMS_ADMIN_PROPERTIES_READER = "UamsAdminPropertiesReader";

    /**
     * Repository access. Every lookup, store and search in this class goes through it, always with
     * session.
     */
    protected UamsDataManager m_um;
    /**
     * Login ticket handed over by main and passed as the session to every service and repository
     * call.
     */
    protected Object session;
    /**
     * Type ids resolved once in the constructor. They stay -1 if that lookup fails, and -1 is also
     * what getTypeFromString and getObjType return for an unknown type.
     */
    protected int m_userType = -1;
    protected int m_roleType = -1;
    protected int m_namespaceType = -1;
    protected int m_policyType = -1;
    protected int m_resourceType = -1;

    /**
     * Current object that most commands read or change. It is replaced by the creation commands
     * and by get, and cleared by del or by a ClassCastException caught in loop.
     */
    protected UamsObject m_obj = null;
    /**
     * Code of the command being run. loop ends once this equals CMD_QUIT, which getStringToken
     * also sets at end of input.
     */
    protected int m_cmd = CMD_UNKNOWN;
    /**
     * Console input shared by the tokenizers and by the readLine calls in search, list,
     * newResource and updateCryptoResource, so text consumed by one of them is not seen by the
     * others.
     */
    protected BufferedReader m_reader = new BufferedReader(new InputStreamReader(System.in));
    /**
     * Main tokenizer for command names and their arguments; the constructor sets its syntax.
     */
    protected StreamTokenizer m_st = new StreamTokenizer(m_reader);
    /**
     * Date tokenizer. It keeps the default StreamTokenizer syntax, and date arguments are read
     * from it as quoted strings.
     */
    protected StreamTokenizer m_dt = new StreamTokenizer(m_reader);
    protected StreamTokenizer m_fst = new StreamTokenizer(m_reader);
    /**
     * Methods of the rule on top of rulesVector that rulemtd can call, numbered from 1 in this
     * order. It is null when a switch number is on top or the stack is empty.
     */
    protected Vector currentRuleAvailableMethods = null;
    /**
     * Navigation stack inside the current policy: UamsPolicyRule entries for rules entered and
     * Integer entries for switch numbers chosen. Empty means the policy itself. Only the policy
     * command creates a fresh stack.
     */
    protected Vector rulesVector = null;
    /**
     * Configured rule class names; after the constructor it is never null, at worst empty.
     */
    protected String[] rulesClassesNames = null;
    /**
     * Stays null when the reader service cannot be obtained.
     */
    protected UamsSystemPropertiesReader propsReaderService = null;
    protected Hashtable commands = new Hashtable();

    CmdLoop(Object session, UamsDataManager um) {

      this.m_um = um;
      this.session = session;
      // A failure on any type id stops the remaining lookups, leaving those ids at -1; the failure
      // is only printed.
      try {
        m_userType = m_um.getTypeId("mellano.uams.UamsUser");
        m_roleType = m_um.getTypeId("mellano.uams.UamsRole");
        m_policyType = m_um.getTypeId("mellano.uams.authz.policy.UamsPolicy");
        m_resourceType = m_um.getTypeId("mellano.uams.obj.UamsResource");
        m_namespaceType = m_um.getTypeId("mellano.uams.obj.UamsNamespace");
      } catch (UamsException e) {
        e.printStackTrace();
      }

      // resetSyntax makes every character ordinary, so only the ranges listed here form words. Any
      // other printable character, such as '=' or ',', becomes a one-character token that
      // getStringToken rejects.
      m_st.resetSyntax();
      m_st.wordChars('a', 'z');
      m_st.wordChars('A', 'Z');
      m_st.wordChars(0xA0, 0xFF);
      m_st.wordChars('0', '9');
      m_st.wordChars('+', '+');
      m_st.wordChars('-', '-');
      m_st.wordChars('.', '.');
      m_st.wordChars('/', '/');
      m_st.wordChars('_', '_');
      m_st.wordChars('@', '@');
      m_st.wordChars('#', '#');
      m_st.wordChars('&', '&');
      m_st.wordChars('~', '~');
      m_st.wordChars('$', '$');
      m_st.wordChars(':', ':');
      m_st.wordChars('*', '*'); //for wildchar filters
      m_st.wordChars(')', ')'); //for filters
      m_st.wordChars('(', '('); //for filters
      m_st.wordChars('>', '>'); //for filters
      m_st.wordChars('<', '<'); //for filters
      // Control characters, space and line ends all separate tokens, so a command's missing
      // arguments are taken from the following lines.
      m_st.whitespaceChars(0, ' ');
      m_st.quoteChar('\"');
      m_st.quoteChar('\'');

      m_fst.resetSyntax();
      m_fst.wordChars('a', 'z');
      m_fst.wordChars('A', 'Z');
      m_st.whitespaceChars(0, 25);

      // The properties reader is optional. Without it no rule classes are configured, and addrule
      // then needs a class name rather than an index.
      try {
        propsReaderService = (UamsSystemPropertiesReader) UamsSystem.getService(session, UAMS_ADMIN_PROPERTIES_READER);
      } catch (Exception e) {
        if (verbose) e.printStackTrace();
      }
      // configured rule classes, none if the properties reader is unavailable
      if (propsReaderService != null)
        rulesClassesNames = propsReaderService.getStringArray(session, RULES_CLASSES, new String[0]);
      else
        rulesClassesNames = new String[0];
    }

    /**
     * Reads and runs one command per pass until quit or end of input. An exception ends only the
     * current command; it is printed, and the prompt appears again.
     */
    void loop() throws UamsOperationException {

      do {
        try {
          // If getCommand throws, the switch still runs on the code that getStringToken left in
          // m_cmd: CMD_UNKNOWN lands in the default branch, and CMD_QUIT ends the loop.
          getCommand();
          String object, filter;
          int max, type;
          UamsEnumeration e;

          switch (m_cmd) {

            case CMD_NEW_USER:
              // The new user replaces m_obj and starts with its properties set to null;
              // setProperty creates a property set on first use.
              m_obj = m_um.newObject(session, getStringToken(), m_userType);
              ((UamsUser) m_obj).setProperties(null);
              break;

            case CMD_NEW_ROLE:
              m_obj = m_um.newObject(session, getStringToken(), m_roleType);
              break;

            case CMD_NEW_NAMESPACE:
              m_obj = m_um.newObject(session, getStringToken(), m_namespaceType);
              break;

            case CMD_NEW_POLICY:
              // Starting a policy resets the rule stack and the method list, so navigation always
              // begins at the new policy itself.
              rulesVector = new Vector();
              currentRuleAvailableMethods = null;
              m_obj = m_um.newObject(session, getStringToken(), m_policyType);
              break;

            case CMD_NEW_RESOURCE:
              String resname = null; //todo should we name the resources?
              newResource(resname);
              break;

            case CMD_DEL_OBJECT:
              // Only the console's reference is dropped; nothing is removed from the repository.
              m_obj = null;
              break;

            case CMD_SET_PWD:
              setPassword();
              break;

            case CMD_ADD_ROLE:
              addRole();
              break;

            case CMD_REM_ROLE:
              if (m_obj != null && m_obj instanceof UamsRolePlayer)
                ((UamsRolePlayer) m_obj).removeRole(new UamsPrincipalImpl(getStringToken()));
              else System.out.println("No role player was created.");
              break;

            case CMD_SET_PROP:
              // All three tokens are read even for text values, for example "setprop string color
              // red"; the type word is free-form.
              if (m_obj instanceof UamsPropertiesOwner) {
                String propType = getStringToken();
                String key = getStringToken();
                String val = getStringToken();
                setProperty(propType, key, val);
              } else System.out.println("No properties owner was created.");
              break;

            case CMD_REM_PROP:
              if (m_obj instanceof UamsPropertiesOwner) {
                UamsPropertiesOwner po = (UamsPropertiesOwner) m_obj;
                String key = getStringToken();
                // Removing a key from an object that has no property set does nothing.
                UamsProperties m_properties = po.getProperties();
                if (m_properties != null)
                  m_properties.remove(key);
              } else System.out.println("No properties owner was created.");
              break;

            case CMD_GET_PROPS:
              if (m_obj != null) {
                try {
                  // A failed cast or a null property set is caught here, so m_obj is kept. The
                  // failure is logged and reported as UamsOperationException, which loop prints.
                  UamsPropertiesOwner po = (UamsPropertiesOwner) m_obj;
                  UamsProperties m_properties = po.getProperties();
                  System.out.println(m_properties.toString());
                } catch (Exception e1) {
                  DebugLog.log("N/A", e1);
                  throw new UamsOperationException("No properties found.");
                }
              } else System.out.println("No properties owner was created.");
              break;

            case CMD_SET_EXPR_DATE:
              setExpirationDate();
              break;

            case CMD_SET_EFF_DATE:
              setEffectiveDate();
              break;

            case CMD_ROLE_LIST:
              if (m_obj != null) {
                if (m_obj instanceof UamsRolePlayer) {
                  String name = m_obj.getName();
                  // The part before the last '/' becomes the domain that showAllRoles puts in
                  // front of each role name. "corp/alice" gives domain "corp", while a name
                  // without '/' gives none.
                  int idx = name.lastIndexOf('/');
                  String domain = (idx != -1) ? name.substring(0, idx) : null;
                  System.out.println(name);
                  showAllRoles((UamsRolePlayer) m_obj, domain);
                } else System.out.println("This command is not supported for this object.");
              } else System.out.println("No Uams object was created.");
              break;

            case CMD_UPDATE_CRYPTO:
              updateCryptoResource();
              break;

            case CMD_ADD_OBJECT:
              if (m_obj != null) {
                try {
                  // verify runs first, so an object that fails it never reaches addObject.
                  m_obj.verify();
                  // getObjType yields -1 when m_obj is none of the five known types.
                  m_um.addObject(session, m_obj, getObjType());
                } catch (UamsDuplicationException e1) {
                  // In verbose mode the duplicate error is rethrown to loop, which prints its
                  // stack trace.
                  if (verbose) throw e1;
                  System.out.println("This Uams object already exists.");
                }
              } else System.out.println("No Uams object was created.");
              break;

            case CMD_REM_OBJECT:
              if (m_obj != null) {
                try {
                  m_um.removeObject(session, m_obj.getName(), getObjType());
                } catch (UamsNotFoundException e1) {
                  if (verbose) throw e1;
                  System.out.println("This Uams object does not exist");
                }
              } else System.out.println("No Uams object was created.");
              break;

            case CMD_SET_OBJECT:
              if (m_obj != null) {
                try {
                  m_um.setObject(session, m_obj, getObjType());
                } catch (UamsNotFoundException e1) {
                  if (verbose) throw e1;
                  System.out.println("This Uams object does not exist");
                }
              } else System.out.println("No Uams object was created.");
              break;

            case CMD_GET_OBJECT:
              if (m_obj != null) {
                try {
                  // Reloads by the current name and replaces m_obj, so unsaved local changes are
                  // discarded.
                  m_obj = m_um.getObject(session, m_obj.getName(), getObjType());
                } catch (UamsNotFoundException e1) {
                  if (verbose) throw e1;
                  System.out.println("Object does not exist");
                }
              } else System.out.println("No Uams object was created.");
              break;

            case CMD_UP_ONE_LEVEL:
              upOneLevel();
              break;

            case CMD_SEARCH_OBJECT:
              object = getStringToken();
              // The size must be a decimal integer; anything else throws NumberFormatException,
              // which loop prints.
              max = Integer.parseInt(getStringToken(), 10);

              if (max < 1) {
                System.out.println("Number of objects to search should be greater than 0");
                break;
              }

              filter = null;
              // The filter is what remains on the typed line after the size, read raw so that
              // characters like '=', which m_st rejects, survive. "search user 10 (cn=a*)" passes
              // "(cn=a*)", because the tokenizer has already taken the single separator after
              // "10". If no input is waiting, the filter stays null.
              if (m_reader.ready()) filter = m_reader.readLine();

              e = null;
              // Type words are matched without regard to case, so "USER" and "user" both give
              // m_userType.
              type = getTypeFromString(object);
              if (type >= 0) {
                // Prints each object found; max caps how many the data manager is asked for.
                e = m_um.getObjects(session, filter, max, type);
                while (e.hasMore())
                  System.out.println(e.next());
              } else System.out.println("Unexpected object type.");

              break;

            case CMD_SEARCH_NAME:
              object = getStringToken();
              max = Integer.parseInt(getStringToken(), 10);

              if (max < 1) {
                System.out.println("Number of objects to search should be greater than 0");
                break;
              }

              filter = null;
              if (m_reader.ready()) filter = m_reader.readLine();

              e = null;
              type = getTypeFromString(object);
              if (type >= 0) {
                // Same parsing as search, but only the names are fetched and printed.
                e = m_um.getNames(session, filter, max, type);
                while (e.hasMore())
                  System.out.println(e.next());
              } else System.out.println("Unexpected object type.");

              break;

            case CMD_PRN_OBJECT:
              if (m_obj != null)
                System.out.println(m_obj);
              else System.out.println("No object selected");
              break;

            case CMD_HELP:
              help();
              break;

            case CMD_HELP_CMD:
              String command = getStringToken();
              helpOnCommand(command);
              break;

            case CMD_HELP_ALL:
              helpAll();
              break;

            case CMD_FLAGS:
              setFlags();
              break;

            case CMD_SET_CTC:
              setCTC();
              break;

            case CMD_REM_CTC:
              remCTC();
              break;

            // Nothing to do here; the loop condition sees CMD_QUIT and ends.
            case CMD_QUIT:
              break;

            case CMD_SET_POLICY:
              // A policy that cannot be fetched only prints a warning; the name is still set on
              // the resource.
              String policyName = getStringToken().trim();
              try {
                m_um.getObject(session, policyName, m_policyType);
              } catch (UamsException e1) {
                System.out.println(WARNING + "Policy " + policyName + " does not exist.");
              }
              setResourcePolicy(policyName);
              break;

            case CMD_GET_POLICY:
              getResourcePolicy();
              break;

            case CMD_REM_POLICY:
              // Removal sets the resource's policy name to null.
              setResourcePolicy(null);
              break;

            case CMD_ADD_RULE:
              String ruleType = getStringToken();
              String ruleName = getStringToken();
              addRule(ruleType, ruleName);
              break;

            case CMD_REMOVE_RULE:
              String removeRuleName = getStringToken();
              removeRule(removeRuleName);
              break;

            case CMD_GET_RULE:
              String getRuleName = getStringToken();
              getRule(getRuleName);
              break;

            case CMD_RULES_LIST:
              listRules();
              break;

            case CMD_RULES_CLASSES:
              // The indices printed here are the numbers addrule accepts as a rule type.
              for (int i = 0; i < rulesClassesNames.length; i++)
                System.out.println("\t" + i + "-" + rulesClassesNames[i]);
              break;

            case CMD_GET_ADJUDICATION:
              getAdjudication();
              break;

            case CMD_SET_ADJUDICATION:
              String adjudication = getStringToken();
              setAdjudication(adjudication);
              break;

            case CMD_SET_SWITCH:
              String switchNumber = getStringToken();
              setSwitch(switchNumber);
              break;

            case CMD_RULE_METHOD:
              String methodNumber = getStringToken();
              selectRuleMethod(methodNumber);
              break;

            case CMD_RULE_METHODS:
              showCurrentRuleMethods();
              break;

            default:
              if (verbose) System.out.println("\nDon't know how to do it...\n");
              else System.out.println("Invalid command");
              // m_st.sval still holds the word that matched no command and serves as the prefix
              // for suggestions.
              printSimilarCommands(m_st.sval);
              break;
          }
        } catch (ClassCastException e) {
          // Several commands cast m_obj; when such a cast fails, the current object is dropped
          // before the trace is printed.
          m_obj = null;
          e.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
        }
      } while (m_cmd != CMD_QUIT);
    }

    /**
     * Callers must first check that m_obj is a UamsPropertiesOwner. A missing property set is
     * created and attached before the first put, so "setprop int max 5" on a new user stores
     * Integer 5 under "max".
     */
    private void setProperty(String type, String key, String val) {
      UamsPropertiesOwner po = (UamsPropertiesOwner) m_obj;
      Object value = parseString(type, val);
      UamsProperties m_properties = po.getProperties();
      if (m_properties != null) {
        m_properties.put(key, value);
      } else {
        po.setProperties(new UamsProperties());
        po.getProperties().put(key, value);
      }
    }

    /**
     * Type words are case-insensitive: int/integer, long, bool/boolean, short, double and float
     * convert, and a blank or unknown type keeps the text. Boolean.valueOf gives true only for
     * "true" in any case, so "yes" becomes false. A bad number throws NumberFormatException up to
     * loop.
     */
    private Object parseString(String type, String val) {
      Object value = null;

      if (type == null || type.trim().equals("")) {
        value = val;
      } else if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("integer")) {
        value = new Integer(Integer.parseInt(val));
      } else if (type.equalsIgnoreCase("long")) {
        value = new Long(Long.parseLong(val));
      } else if (type.equalsIgnoreCase("bool") || type.equalsIgnoreCase("boolean")) {
        value = Boolean.valueOf(val);
      } else if (type.equalsIgnoreCase("short")) {
        value = new Short(Short.parseShort(val));
      } else if (type.equalsIgnoreCase("double")) {
        value = new Double(Double.parseDouble(val));
      } else if (type.equalsIgnoreCase("float")) {
        value = new Float(Float.parseFloat(val));
      }
      else {
        value = val;
      }

      return value;
    }

    /**
     * Maps a type word from search or list to a type id, and anything else to -1, which both
     * callers report as an unexpected type.
     */
    private int getTypeFromString(String object) {
      if (object.equalsIgnoreCase("user")) return m_userType;
      else if (object.equalsIgnoreCase("role")) return m_roleType;
      else if (object.equalsIgnoreCase("namespace")) return m_namespaceType;
      else if (object.equalsIgnoreCase("policy")) return m_policyType;
      else if (object.equalsIgnoreCase("resource")) return m_resourceType;
      else return -1;
    }

    /**
     * The interfaces are tested in this order, and the first one that matches decides the type id.
     */
    private int getObjType() {
      if (m_obj instanceof UamsUser) return m_userType;
      else if (m_obj instanceof UamsRole) return m_roleType;
      else if (m_obj instanceof UamsNamespace) return m_namespaceType;
      else if (m_obj instanceof UamsPolicy) return m_policyType;
      else if (m_obj instanceof UamsResource) return m_resourceType;
      else return -1;
    }

    /**
     * Prompt prefix for the current object, such as "user:".
     */
    String getStringFromType() {
      if (m_obj instanceof UamsUser) return "user:";
      else if (m_obj instanceof UamsRole) return "role:";
      else if (m_obj instanceof UamsNamespace) return "namespace:";
      else if (m_obj instanceof UamsPolicy) return "policy:";
      else if (m_obj instanceof UamsResource) return "resource:";
      else return "unknown:";
    }

    /**
     * Prints the prompt, then reads one word and maps it to a command code. With a policy and a
     * non-empty rule stack the prompt shows the path, for example "policy:p1>rule:sw>switch:0>";
     * otherwise it reads like "user:alice>" or just ">".
     */
    void getCommand() throws Exception {
      if (m_obj instanceof UamsPolicy && rulesVector != null && rulesVector.size() > 0) {
        StringBuffer strb = new StringBuffer();
        for (int i = 0; i < rulesVector.size(); i++) {
          Object o = rulesVector.elementAt(i);
          if (o instanceof UamsPolicyRule)
            strb.append("rule:" + ((UamsPolicyRule) o).getName() + ">");
          else
            strb.append("switch:" + ((Integer) o).intValue() + ">");
        }
        System.out.print("\r" + (m_obj != null ? getStringFromType() + m_obj.getName() : "") + ">" + strb);
      } else
        System.out.print("\r" + (m_obj != null ? getStringFromType() + m_obj.getName() : "") + ">");
      if (getStringToken() == null)
        return;
      // The word is compared exactly, so commands are case-sensitive; an unmatched word leaves
      // CMD_UNKNOWN.
      m_cmd = CMD_UNKNOWN;
      for (int i = 0; i < COMMANDS.length; i++) {
        Command command = COMMANDS[i];
        if (command.getName().equals(m_st.sval))
          m_cmd = command.getCommand();
      }
    }

    /**
     * Never returns null: it either yields a non-empty word or throws. If no word has been typed
     * yet, it waits for more input, even across line ends.
     */
    String getStringToken() throws Exception {
      // Anything but a non-empty word, including quoted text, resets the command and throws, so
      // the current command is abandoned. End of input also makes the loop quit.
      if (m_st.nextToken() == StreamTokenizer.TT_WORD && !m_st.sval.equals(""))
        return m_st.sval;

      m_cmd = (m_st.ttype == StreamTokenizer.TT_EOF) ? CMD_QUIT : CMD_UNKNOWN;
      throw new Exception("String is expected");
    }

    /**
     * Prints the role tree of rp starting at depth 0, followed by a blank line.
     */
    void showAllRoles(UamsRolePlayer rp, String domain) throws RemoteException {
      showAllRoles(rp, 0, domain);
      System.out.println();
    }

    /**
     * Depth-first: each role name is printed with one dash per level plus the arrow, so depth 2
     * prints "    ---> admin". The role is then fetched and its own roles are listed under it,
     * with the same domain prefix at every level.
     */
    void showAllRoles(UamsRolePlayer rp, int depth, String domain) throws RemoteException {

      if (depth == MAX_ROLE_DEPTH) {
        System.out.println("Maximal role depth " + MAX_ROLE_DEPTH + " is achieved!");
        return;
      }

      // getRoles yields role names as strings, and the cast below relies on that.
      Enumeration e = rp.getRoles();
      while (e.hasMoreElements()) {
        System.out.print("    ");
        for (int i = 0; i < depth; i++) System.out.print("-");
        System.out.print("-> ");
        String rolename = (String) e.nextElement();
        if (domain != null) {
          rolename = domain + '/' + rolename;
        }
        System.out.print(rolename);
        UamsRole role = null;
        try {
          // A missing role is marked inline and its subtree is skipped; any other failure is
          // printed, and the loop moves on to the next role.
          role = (UamsRole) m_um.getObject(session, rolename, m_roleType);
          System.out.println();
          showAllRoles(role, depth + 1, domain);
        } catch (UamsNotFoundException ex) {
          System.out.println(" < does not exist >");
        } catch (UamsException genEx) {
          System.out.println("Exception: " + genEx);
          genEx.printStackTrace();
        }
      }
    }

    /**
     * Sets a password credential on the current user, with an optional quoted expiry date on the
     * same line. A date that fails strict parsing prints "Illegal date" and leaves the credentials
     * unchanged. With no date, the credential is built with 1L in the date position.
     */
    void setPassword() throws Exception {
      String date_str;
      long date;

      if (m_obj != null && m_obj instanceof UamsUser) {
        UamsUser uu = (UamsUser) m_obj;
        String password = getStringToken();
        m_dt.quoteChar('\"');
        // With end of line significant, a missing date stops at the end of the "pwd" line.
        // m_st has already taken that line's end, so the date is read only when more input is
        // waiting; otherwise m_dt would block for the next line and take the next command as the date.
        m_dt.eolIsSignificant(true);

        date_str = null;
        if (m_reader.ready()) m_dt.nextToken();
        else m_dt.sval = null; // no date typed: none left over from setexpdate/seteffdate
        date_str = m_dt.sval;
        m_dt.eolIsSignificant(false);

        if (date_str != null && !date_str.trim().equals("")) {
          // Strict parsing rejects impossible input such as day 31 of month 02 instead of rolling
          // it into the next month. The result is midnight of that day in the default time zone.
          SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
          format.setLenient(false);

          try {
            Date dateObj = format.parse(date_str);
            date = dateObj.getTime();
            uu.setCredentials(new UamsPasswordCredential(password, date));
          } catch (ParseException ex) {
            System.out.println("Illegal date");
          }
        } else uu.setCredentials(new UamsPasswordCredential(password, 1L));
      } else System.out.println("User is not created.");
    }

    /**
     * Reads the next m_dt token as the date, waiting for input if none has been typed. The date
     * must be in double quotes, because m_dt's default syntax does not return a bare dd/MM/yyyy as
     * one string. Any UamsExpirable object qualifies, not only users.
     */
    void setExpirationDate() throws IOException {
      String date_str;
      long date;

      if (m_obj != null && m_obj instanceof UamsExpirable) {
        UamsExpirable uu = (UamsExpirable) m_obj;
        m_dt.quoteChar('\"');
        m_dt.nextToken();
        date_str = m_dt.sval;

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setLenient(false);

        try {
          Date dateObj = format.parse(date_str);
          date = dateObj.getTime();
          uu.setExpiration(date);
        } catch (ParseException ex) {
          System.out.println("Illegal date");
        }
      } else System.out.println("Expirable object is not created.");
    }

    /**
     * Same input rules as setExpirationDate, applied to an EffectiveDateOwner.
     */
    void setEffectiveDate() throws IOException {
      String date_str;
      long date;

      if (m_obj != null && m_obj instanceof EffectiveDateOwner) {
        EffectiveDateOwner uu = (EffectiveDateOwner) m_obj;
        m_dt.quoteChar('\"');
        m_dt.nextToken();
        date_str = m_dt.sval;

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setLenient(false);

        try {
          Date dateObj = format.parse(date_str);
          date = dateObj.getTime();
          uu.setEffectiveDate(date);
        } catch (ParseException ex) {
          System.out.println("Illegal date");
        }
      } else System.out.println("Effective date owner object is not created.");
    }

    /**
     * The role name is read before the type check, so the argument is consumed either way. A role
     * that cannot be fetched only triggers a warning; the name is added anyway.
     */
    void addRole() throws Exception {
      String role = getStringToken();

      if (m_obj != null && m_obj instanceof UamsRolePlayer) {
        try {
          m_um.getObject(session, role, m_roleType);
        } catch (UamsException e) {
          System.out.println(WARNING + "Role " + role + " was not found.");
        }
        ((UamsRolePlayer) m_obj).addRole(role);
      } else System.out.println("No role player was created.");
    }

    /**
     * The argument is upper-cased, so flag letters are case-insensitive. "+AL" sets ACTIVE and
     * LOCKED, and "-L" clears LOCKED. Unknown letters are reported and skipped, and the flags that
     * are known are still applied.
     */
    void setFlags() throws Exception {
      if (m_obj != null && m_obj instanceof UamsUser) {
        UamsUser uu = (UamsUser) m_obj;
        long flags = 0;
        String str = getStringToken().toUpperCase();
        boolean setOn = str.charAt(0) == '+';

        // Runs from the last character down to index 1, so index 0 is only ever the sign and never
        // a flag; a word without a sign loses its first letter and clears flags.
        for (int i = str.length() - 1; i != 0; i--) {
          switch (str.charAt(i)) {
            case 'N':
              flags |= UamsUserInfo.ACCOUNT_NEVER_EXPIRED;
              break;
            case 'A':
              flags |= UamsUserInfo.ACCOUNT_ACTIVE;
              break;
            case 'D':
              flags |= UamsUserInfo.ACCOUNT_DISABLED;
              break;
            case 'L':
              flags |= UamsUserInfo.ACCOUNT_LOCKED;
              // Clearing the lock also zeroes the bad login count.
              if (!setOn) {
                uu.setBadLoginCount(0);
              }
              break;
            default:
              System.out.println("Flag " + str.charAt(i) + " is unknown");
          }
        }

        // All collected flags are applied in one call, either set or cleared.
        if (setOn)
          uu.setFlags(flags);
        else
          uu.clearFlags(flags);
      } else System.out.println("User is not created.");
    }

    /**
     * Works only when the top of the rule stack is a rule. It prints the same numbered list that
     * rulemtd indexes.
     */
    void showCurrentRuleMethods() {
      if (!(m_obj instanceof UamsPolicy)) {
        System.out.println("This command can be used only after the policy and rule were selected");
        return;
      }

      // A switch number on top is refused as well, because only a rule has methods to list.
      if (rulesVector.size() == 0 || !(rulesVector.lastElement() instanceof UamsPolicyRule)) {
        System.out.println("This command can be used only after the policy and rule were selected");
        return;
      }

      System.out.println(showHelpRule(currentRuleAvailableMethods));
    }

    /**
     * One line per method, numbered from 1, with the parameter type names, for example
     * "1-setName(java.lang.String)".
     */
    StringBuffer showHelpRule(Vector setGetMethods) {
      StringBuffer str = new StringBuffer();

      for (int i = 0; i < setGetMethods.size(); i++) {
        str.append("\t" + (i + 1) + "-" + ((Method) setGetMethods.elementAt(i)).getName() + "(");
        Class[] params = ((Method) setGetMethods.elementAt(i)).getParameterTypes();
        for (int j = 0; j < params.length; j++) {
          if (j != 0) str.append(", ");
          str.append(params[j].getName());
        }
        str.append(")\n");

      }
      return str;
    }

    /**
     * Collects the public methods of the class, inherited ones included, that rulemtd can call.
     * Names starting with check or is, the Object methods, and methods with a parameter type that
     * invokeRuleMethod cannot parse are left out. Class.getMethods has no fixed order, so the
     * numbers hold only for the list built when the rule was selected.
     */
    Vector getAvailableMethods(Class cl) {
      Method[] methods = cl.getMethods();
      Vector setGetMethods = new Vector();
      for (int i = 0; i < methods.length; i++) {
        if (!methods[i].getName().startsWith("check") &&
                !methods[i].getName().startsWith("is") &&
                !methods[i].getName().equals("clone") &&
                !methods[i].getName().equals("equals") &&
                !methods[i].getName().equals("finalize") &&
                !methods[i].getName().equals("getClass") &&
                !methods[i].getName().equals("hashCode") &&
                !methods[i].getName().equals("notify") &&
                !methods[i].getName().equals("notifyAll") &&
                !methods[i].getName().equals("wait") &&
                parametersArePrimitive(methods[i])
                ) {
          setGetMethods.add(methods[i]);
        }
      }
      return setGetMethods;
    }

    /**
     * Finds the object whose rule list the rule commands change: the policy itself when the stack
     * is empty, a UamsMultiRule on top, or the UamsSwitchRule just below a switch number on top.
     * Any other case prints a message and returns null, which every caller treats as nothing to
     * do.
     */
    Object getRulesOwner() {
      Object ruleOwner = null;

      if (!(m_obj instanceof UamsRulePolicy)) {
        System.out.println("This command can be used only when managing Uams rule policy");
        return null;
      }

      if (rulesVector.size() > 0) {
        Object last = rulesVector.lastElement();
        if (last instanceof UamsMultiRule)
          ruleOwner = last;
        else if (last instanceof Integer && rulesVector.size() > 1) {
          // For the stack [m, sw, 1] the owner is sw, and the flow is 1.
          last = rulesVector.elementAt(rulesVector.size() - 2);
          if (last instanceof UamsSwitchRule)
            ruleOwner = last;
          else {
            System.out.println("This command can be used only after multi rule or switch was selected");
            return null;
          }
        } else {
          System.out.println("This command can be used only after multi rule or switch was selected");
          return null;
        }
      } else {
        ruleOwner = m_obj;
      }

      return ruleOwner;
    }

    void getAdjudication() {
      Object ruleOwner = getRulesOwner();
      UamsRuleAdjudicationStrategy strategy = null;

      // The owner types are tested in this order: policy implementation, switch rule, multi rule.
      if (ruleOwner instanceof UamsRulePolicyImpl)
        strategy = ((UamsRulePolicyImpl) ruleOwner).getPolicyAdjudicationStrategy();
      else if (ruleOwner instanceof UamsSwitchRule) {
        strategy = ((UamsSwitchRule) ruleOwner).getRuleAdjudicationStrategy();
      } else if (ruleOwner instanceof UamsMultiRule) {
        strategy = ((UamsMultiRule) ruleOwner).getPolicyAdjudicationStrategy();
      } else return;

      System.out.println(strategy);
    }

    /**
     * Only "0" (AND) and "1" (OR) are accepted, with surrounding spaces trimmed. The type is
     * checked before the owner is looked up, so an invalid type is reported even when there is no
     * owner.
     */
    void setAdjudication(String stgStr) {
      int st = -1;
      if (stgStr.trim().equals("0"))
        st = 0;
      else if (stgStr.trim().equals("1"))
        st = 1;

      UamsRuleAdjudicationStrategy strategy = null;
      switch (st) {
        case 0:
          strategy = new UamsAndRulePolicyStrategy();
          break;
        case 1:
          strategy = new UamsOrRulePolicyStrategy();
          break;
        default:
          System.out.println("Invalid rule strategy type.");
          return;
      }

      Object ruleOwner = getRulesOwner();

      try {
        if (ruleOwner instanceof UamsRulePolicyImpl) {
          ((UamsRulePolicyImpl) ruleOwner).setPolicyAdjudicationStrategy(strategy);
        } else if (ruleOwner instanceof UamsSwitchRule) {
          ((UamsSwitchRule) ruleOwner).setRuleAdjudicationStrategy(strategy);
        } else if (ruleOwner instanceof UamsMultiRule) {
          ((UamsMultiRule) ruleOwner).setPolicyAdjudicationStrategy(strategy);
        }
      } catch (UamsIllegalArgumentException e) {
        System.out.println("Illegal Uams rule adjudication strategy");
      }
    }

    /**
     * Prints the name and class of each rule in the owner's list; for a switch, the list is the
     * flow named by the number on top of the stack.
     */
    void listRules() {
      Object ruleOwner = getRulesOwner();
      UamsPolicyRule[] upr = null;

      try {
        if (ruleOwner instanceof UamsRulePolicy) {
          upr = ((UamsRulePolicy) ruleOwner).getRules();
        } else if (ruleOwner instanceof UamsSwitchRule) {
          // getRulesOwner returns a switch rule only when an Integer is on top, so this cast
          // holds.
          Integer flow = (Integer) rulesVector.lastElement();
          upr = ((UamsSwitchRule) ruleOwner).getFlow(flow.intValue());
        } else if (ruleOwner instanceof UamsMultiRule) {
          upr = ((UamsMultiRule) ruleOwner).getFlow();
        } else
          return;
      } catch (UamsIllegalArgumentException e) {
        // If getFlow throws, the message is printed and upr stays null, so nothing is listed.
        System.out.println("Illegal flow value for Uams switch rule");
      }

      if (upr == null) return;

      for (int i = 0; i < upr.length; i++)
        System.out.println("\t" + upr[i].getName() + " " + upr[i].getClass().getName());
    }

    /**
     * Rebuilds the list without the first rule of that name and writes it back to the owner.
     * Removing "b" from [a, b, c] finds index 1 and writes [a, c].
     */
    void removeRule(String ruleName) {
      Object ruleOwner = getRulesOwner();
      UamsPolicyRule[] upr = null;

      try {
        if (ruleOwner instanceof UamsRulePolicy) {
          upr = ((UamsRulePolicy) ruleOwner).getRules();
        } else if (ruleOwner instanceof UamsSwitchRule) {
          Integer flow = (Integer) rulesVector.lastElement();
          upr = ((UamsSwitchRule) ruleOwner).getFlow(flow.intValue());
        } else if (ruleOwner instanceof UamsMultiRule) {
          upr = ((UamsMultiRule) ruleOwner).getFlow();
        } else return;
      } catch (UamsIllegalArgumentException e) {
        System.out.println("Illegal flow value for Uams switch rule");
      }

      if (upr == null) return;

      int indx = -1;

      for (int i = 0; i < upr.length; i++) {
        if (upr[i].getName().equals(ruleName)) {
          indx = i;
          break;
        }
      }

      if (indx == -1) {
        System.out.println("Rule " + ruleName + " was not found for the current policy, multi rule or switch");
        return;
      }

      // One slot shorter; i advances only for the rules that are kept.
      UamsPolicyRule[] newUpr = new UamsPolicyRule[upr.length - 1];
      for (int i = 0, j = 0; j < upr.length; j++) {
        if (indx != j)
          newUpr[i++] = upr[j];
      }

      try {
        if (ruleOwner instanceof UamsRulePolicy) {
          try {
            ((UamsRulePolicy) ruleOwner).setRules(newUpr);
          } catch (Exception e) {
            System.out.println(e.getMessage());
          }
        } else if (ruleOwner instanceof UamsSwitchRule) {
          Integer flow = (Integer) rulesVector.lastElement();
          ((UamsSwitchRule) ruleOwner).setFlow(flow.intValue(), newUpr);
        } else if (ruleOwner instanceof UamsMultiRule) {
          ((UamsMultiRule) ruleOwner).setFlow(newUpr);
        } else return;
      } catch (UamsIllegalArgumentException e) {
        System.out.println("Failed to remove rule");
      } catch (UamsVerificationException e) {
        System.out.println("Failed to remove rule. " + e.getMessage());
      }
    }

    /**
     * Enters the named rule: it is pushed onto the stack and its callable methods become the
     * rulemtd list, so later rule commands act on it.
     */
    void getRule(String ruleName) {
      Object ruleOwner = getRulesOwner();
      UamsPolicyRule[] upr = null;
      UamsPolicyRule currentRule = null;

      try {
        if (ruleOwner instanceof UamsRulePolicy) {
          upr = ((UamsRulePolicy) ruleOwner).getRules();
        } else if (ruleOwner instanceof UamsSwitchRule) {
          Integer flow = (Integer) rulesVector.lastElement();
          upr = ((UamsSwitchRule) ruleOwner).getFlow(flow.intValue());
        } else if (ruleOwner instanceof UamsMultiRule) {
          upr = ((UamsMultiRule) ruleOwner).getFlow();
        } else return;
      } catch (UamsIllegalArgumentException e) {
        System.out.println("Illegal flow value for Uams switch rule");
      }

      if (upr == null) return;

      int indx = -1;

      for (int i = 0; i < upr.length; i++) {
        if (upr[i].getName().equals(ruleName)) {
          indx = i;
          currentRule = upr[i];
          break;
        }
      }

      if (indx == -1) {
        System.out.println("Rule " + ruleName + " was not found for the current policy, multi rule or switch");
        return;
      }

      rulesVector.addElement(currentRule);
      currentRuleAvailableMethods = getAvailableMethods(currentRule.getClass());
    }

    /**
     * Builds a rule by reflection. A type that parses as a number is first taken as an index into
     * the configured class names, so "2" means rulesClassesNames[2]; a non-number or out-of-range
     * index keeps the text as a class name.
     */
    UamsPolicyRule newRule(String ruleType, String ruleName) {
      UamsPolicyRule rule = null;
      Class ruleClass = null;
      try {
        // get the rule class name by its ordinal number from the configuration
        try {
          int i = Integer.parseInt(ruleType);
          ruleType = rulesClassesNames[i];
        } catch (Exception e) {
        }

        // try to create the new rule
        Class constrParamsClass[] = {Class.forName("java.lang.String")};
        Object[] constrParams = {ruleName};

        try {
          // A short name falls back to the default package, so "UamsMultiRule" is tried as
          // mellano.uamsimpl.shared.authz.policy.rule.UamsMultiRule.
          ruleClass = Class.forName(ruleType);
        } catch (Exception e) {
          // if the class is not found by its name, try the default rules package
          ruleClass = Class.forName(RULES_DEFAULT_PACKAGE + ruleType);
        }

        // A class that does not implement UamsPolicyRule is refused before any constructor runs.
        if (!Class.forName("mellano.uams.authz.policy.UamsPolicyRule").isAssignableFrom(ruleClass)) {
          System.out.println("Invalid rule type: " + ruleType);
          return null;
        }

        // The class needs a public constructor that takes only the rule name as a String.
        Constructor constructor = ruleClass.getConstructor(constrParamsClass);
        rule = (UamsPolicyRule) constructor.newInstance(constrParams);
      } catch (Exception e) {
        System.out.println("Invalid rule type: " + ruleType + " (" + e + ")");
        return null;
      }
      return rule;
    }

    /**
     * Appends a new rule to the current owner's list and then enters it. The rule is built before
     * the owner is found, so an unknown type is reported first. A name already in the list is
     * refused.
     */
    void addRule(String ruleType, String ruleName) {
      UamsPolicyRule currentRule = newRule(ruleType, ruleName);
      if (currentRule == null)
        return;

      Object ruleOwner = getRulesOwner();
      UamsPolicyRule[] upr = null;

      try {
        if (ruleOwner instanceof UamsRulePolicy) {
          upr = ((UamsRulePolicy) ruleOwner).getRules();
        } else if (ruleOwner instanceof UamsSwitchRule) {
          Integer flow = (Integer) rulesVector.lastElement();
          upr = ((UamsSwitchRule) ruleOwner).getFlow(flow.intValue());
        } else if (ruleOwner instanceof UamsMultiRule) {
          upr = ((UamsMultiRule) ruleOwner).getFlow();
        } else return;
      } catch (UamsIllegalArgumentException e) {
        System.out.println("Illegal flow value for Uams switch rule");
      }

      // Rule names must be unique within one list.
      if (upr != null)
        for (int i = 0; i < upr.length; i++) {
          if (upr[i].getName().equals(ruleName)) {
            System.out.println("Rule " + ruleName + " already exists in current policy, multi rule or switch");
            return;
          }
        }

      // An owner with no rules yet starts from an empty list.
      if (upr == null)
        upr = new UamsPolicyRule[0];

      UamsPolicyRule[] newUpr = new UamsPolicyRule[upr.length + 1];
      // Existing rules keep their order, and the new one goes last.
      System.arraycopy(upr, 0, newUpr, 0, upr.length);
      newUpr[upr.length] = currentRule;

      try {
        if (ruleOwner instanceof UamsRulePolicy) {
          try {
            ((UamsRulePolicy) ruleOwner).setRules(newUpr);
          } catch (Exception e) {
            System.out.println(e.getMessage());
            return;
          }
        } else if (ruleOwner instanceof UamsSwitchRule) {
          Integer flow = (Integer) rulesVector.lastElement();
          ((UamsSwitchRule) ruleOwner).setFlow(flow.intValue(), newUpr);
        } else if (ruleOwner instanceof UamsMultiRule) {
          ((UamsMultiRule) ruleOwner).setFlow(newUpr);
        } else return;
      } catch (UamsIllegalArgumentException e) {
        System.out.println("Failed to remove rule");
        return;
      } catch (UamsVerificationException e) {
        System.out.println("Failed to remove rule. " + e.getMessage());
        return;
      }

      // The new rule becomes the top of the stack, just as getRule would leave it.
      rulesVector.addElement(currentRule);
      currentRuleAvailableMethods = getAvailableMethods(currentRule.getClass());
    }

    /**
     * Calls method number N of the current rule, counted from 1 as rulemtds lists them. Values for
     * its parameters are read as further tokens after the number.
     */
    void selectRuleMethod(String methodNumber) {
      int option = 0;

      if (currentRuleAvailableMethods == null) {
        // The method list is null until a rule is selected, and again whenever a flow number or
        // nothing is on top.
        System.out.println("This command can be used only after some rule was selected");
        return;
      }

      // A non-null method list means a rule is on top of the stack, so this cast holds.
      UamsPolicyRule currentRule = (UamsPolicyRule) rulesVector.lastElement();

      try {
        option = Integer.valueOf(methodNumber).intValue();
        // With 3 listed methods, only 1, 2 and 3 are accepted.
        if (option < 1 || option > currentRuleAvailableMethods.size()) {
          System.out.println("invalid method number, use " + COMMAND_RULE_METHODS.getName() +
                  " to see available methods");
          return;
        }
      } catch (Exception e) {
        System.out.println("invalid method number, use " + COMMAND_RULE_METHODS.getName() +
                " to see available methods");
        return;
      }

      try {
        // option - 1 turns the 1-based number into the Vector index.
        Method ruleMethod = (Method) currentRuleAvailableMethods.elementAt(option - 1);
        System.out.println("method: " + ruleMethod.getName() + "\n");
        invokeRuleMethod(currentRule, ruleMethod);
      } catch (Exception e) {
        System.out.println(e);
      }
    }

    /**
     * Reads one token per parameter and converts it to that parameter's type: String as typed,
     * int, float, long and boolean through valueOf, and UamsDirection from 0, 1 or 2 (ONCE, PRIOR,
     * POST). If any value is bad, the method is not called.
     */
    void invokeRuleMethod(Object o, Method method) throws UamsOperationException {
      Class params[] = method.getParameterTypes();
      Object paramObjects[] = new Object[params.length];
      String errorText = null;
      boolean valueOK = true;

      try {
        for (int j = 0; j < params.length; j++) {
          String paramIn = null;
          try {
            paramIn = getStringToken();
            if (paramIn.equals("null"))
              paramIn = null;

            if (params[j].getName().equals("java.lang.String")) {
              paramObjects[j] = paramIn;
              if (paramObjects[j].equals("null"))
                throw new Exception();
            } else if (params[j].getName().equals("int")) {
              paramObjects[j] = Integer.valueOf(paramIn);
            } else if (params[j].getName().equals("float")) {
              paramObjects[j] = Float.valueOf(paramIn);
            } else if (params[j].getName().equals("long")) {
              paramObjects[j] = Long.valueOf(paramIn);
            } else if (params[j].getName().equals("boolean")) {
              paramObjects[j] = Boolean.valueOf(paramIn);
            } else if (params[j].getName().equals(UamsDirection.class.getName())) {
              int dir = Integer.parseInt(paramIn);
              switch (dir) {
                case 0:
                  paramObjects[j] = UamsDirection.ONCE;
                  break;
                case 1:
                  paramObjects[j] = UamsDirection.PRIOR;
                  break;
                case 2:
                  paramObjects[j] = UamsDirection.POST;
                  break;
                default:
                  throw new UamsIllegalArgumentException("Invalid UAMS direction value");
              }
            }
          } catch (Exception e) {
            // Only the first bad value is reported, but tokens are still read for the remaining
            // parameters.
            if (valueOK) {
              valueOK = false;
              errorText = "Invalid value '" + paramIn + "' for " + params[j].getName() + " parameter";
            }
          }
        }
        if (!valueOK) {
          System.out.println(errorText);
          return;
        }
        // A void result prints nothing; any other result, arrays and collections included, goes
        // through printObject.
        Object output = method.invoke(o, paramObjects);
        if (!method.getReturnType().getName().equals("void")) {
          System.out.println("method output:");
          printObject(output);
        }
      } catch (Exception e) {
        // Any failure, including one thrown by the rule method itself, is logged and surfaces as a
        // UamsOperationException for loop to print.
        DebugLog.log("N/A", e);
        throw new UamsOperationException();
      }
    }

    /**
     * Pops one entry from the rule stack. If a rule is left on top, its methods are listed again;
     * with a switch number or nothing on top, rulemtd stays disabled. [sw, 0, r] becomes [sw, 0]
     * with no methods, and one more "up" gives [sw] with sw's methods.
     */
    void upOneLevel() {
      if (rulesVector == null || rulesVector.size() < 1) {
        System.out.println("This command can be used only after some rule was selected");
        return;
      }
      rulesVector.remove(rulesVector.size() - 1);
      if (rulesVector.size() > 0 && rulesVector.lastElement() instanceof UamsPolicyRule) {
        currentRuleAvailableMethods = getAvailableMethods(rulesVector.lastElement().getClass());
      } else {
        currentRuleAvailableMethods = null;
      }
    }

    /**
     * Selects a flow of the switch rule on top by pushing its number. Valid numbers run from 0 to
     * getSwitchLength() - 1, so a length of 3 allows 0, 1 and 2. While the number is on top, the
     * rule-owner commands work on that flow.
     */
    void setSwitch(String switchNumber) {
      if (rulesVector == null || rulesVector.size() == 0 || !(rulesVector.lastElement() instanceof UamsSwitchRule)) {
        System.out.println("This command can be used only after the UamsSwitchRule was selected");
        return;
      }

      try {
        Integer switchNumberInt = Integer.valueOf(switchNumber);
        if (switchNumberInt.intValue() < 0 ||
                switchNumberInt.intValue() > ((UamsSwitchRule) rulesVector.lastElement()).getSwitchLength() - 1) {
          System.out.println("Invalid flow switch number " + switchNumber + " for current UamsSwitchRule. " +
                  "Update allowed switch length (UamsSwitchRule.setAllowedSwithLength(int) method).");
          return;
        }
        rulesVector.addElement(switchNumberInt);
        currentRuleAvailableMethods = null;
      } catch (Exception e) {
        System.out.println("Invalid flow switch number :" + switchNumber);
        return;
      }
    }

    /**
     * Prints arrays, Collections, UamsEnumerations and Enumerations one element per line; any
     * other object is printed whole.
     */
    void printObject(Object object) throws UamsException {
      Class cl = object.getClass();

      if (cl.isArray()) {
        // java.lang.reflect.Array handles primitive arrays as well, boxing each element for
        // printing.
        int arrLength = Array.getLength(object);
        for (int i = 0; i < arrLength; i++)
          System.out.println(Array.get(object, i));
      } else if (object instanceof Collection) {
        for (Iterator iter = ((Collection) object).iterator(); iter.hasNext(); ) {
          System.out.println(iter.next());
        }
      } else if (object instanceof UamsEnumeration) {
        UamsEnumeration objects = (UamsEnumeration) object;
        while (objects.hasMore()) {
          System.out.println(objects.next());
        }
      } else if (object instanceof Enumeration) {
        Enumeration objects = (Enumeration) object;
        while (objects.hasMoreElements()) {
          System.out.println(objects.nextElement());
        }
      } else {
        System.out.println(object);
      }
    }

    /**
     * True when every parameter is one of the types invokeRuleMethod can build from a token; a
     * method with no parameters qualifies.
     */
    boolean parametersArePrimitive(Method method) {
      boolean arePrimitive = true;
      Class paramsClasses[] = method.getParameterTypes();
      for (int i = 0; i < paramsClasses.length; i++) {
        String paramsClassName = paramsClasses[i].getName();
        if (!(paramsClassName.equals("java.lang.String") ||
                paramsClassName.equals("boolean") ||
                paramsClassName.equals("float") ||
                paramsClassName.equals("int") ||
                paramsClassName.equals("long") ||
                paramsClassName.equals(UamsDirection.class.getName())
        ))
          arePrimitive = false;
      }
      return arePrimitive;
    }

    /**
     * Menu-driven creation of a resource; the type choice and every field are read as whole lines.
     * Typing 0 at the menu, or at most field prompts, leaves without creating anything. After a
     * creation, value is set to "0", which ends the loop.
     */
    void newResource(String resourceName) throws UamsException {
      String value = "9999"; // protect from exit

      System.out.println("1 - <class>");
      System.out.println("2 - <ejb>");
      System.out.println("3 - <url>");
      System.out.println("4 - <crypto>");
      System.out.println("5 - <gui>");
      System.out.println("select resource type or press 0 to exit:");

      // Blank lines are skipped. An exception at any step prints "invalid option-" and waits for a
      // new choice, without printing the menu again.
      while (!value.equals("0")) {
        try {
          value = m_reader.readLine();
          if (value.trim().equals("")) continue;
          boolean validated = false;
          if (value.equals("1")) {
            // class resource
            String className = null;
            String methodName = null;
            while (!validated) {
              System.out.println("<class> class name:");
              value = m_reader.readLine();
              validated = validateJavaName(value); // to stop the loop in validation,
              // to avoid stupid validation messages
              className = value;
            }
            if (value.equals("0")) break;
            validated = false;
            while (!validated) {
              System.out.println("<class> method name:");
              value = m_reader.readLine();
              validated = validateJavaName(value);
              methodName = value;
            }
            if (value.equals("0")) break;
            // The class resource is created under resourceName, which loop passes as null.
            m_obj = m_um.newObject(session, resourceName,
                    new UamsClassResourceSpec(className, methodName), m_resourceType);
            value = "0";
          } else if (value.equals("2")) {
            // ejb resource
            String jndiName = null;
            String ejbName = null;
            String methodName = null;
            validated = false;
            while (!validated) {
              System.out.println("<ejb> JNDI name:");
              value = m_reader.readLine();
              validated = validateJavaName(value);
              jndiName = value;
            }
            if (value.equals("0")) break;
            validated = false;
            while (!validated) {
              System.out.println("<ejb> EJB name:");
              value = m_reader.readLine();
              validated = validateJavaName(value);
              ejbName = value;
            }
            if (value.equals("0")) break;
            validated = false;
            while (!validated) {
              System.out.println("<ejb> method name:");
              value = m_reader.readLine();
              validated = validateJavaName(value);
              methodName = value;
            }
            if (value.equals("0")) break;

            m_obj = m_um.newObject(session, "", new UamsEjbResourceSpec(jndiName, ejbName, methodName), m_resourceType);
            value = "0";
          } else if (value.equals("3")) {
            // url resource
            String protocol = null;
            String host = null;
            String path = null;
            int port = -1;

            validated = false;
            while (!validated) {
              System.out.println("<url> protocol name (type 'any' for any):");
              value = m_reader.readLine();
              validated = validateJavaName(value);
              // Typing "any" leaves the protocol null; the host prompt below does the same.
              if (!value.equals("any"))
                protocol = value;
            }
            if (value.equals("0")) break;
            validated = false;
            while (!validated) {
              System.out.println("<url> host name (type 'any' for any):");
              value = m_reader.readLine();
              validated = validateJavaName(value);
              if (!value.equals("any"))
                host = value;
            }
            if (value.equals("0")) break;
            validated = false;
            while (!validated) {
              System.out.println("<url> port number (type 'any' for any):");
              value = m_reader.readLine();
              // Typing "any" leaves the port at -1; otherwise the text must parse as an int.
              if (!value.equals("any")) {
                validated = validateIntValue(value);
                port = Integer.parseInt(value);
              } else validated = true;
            }
            if (value.equals("0")) break;
            validated = false;
            while (!validated) {
              System.out.println("<url> web path:");
              value = m_reader.readLine();
              // todo specific validation (file exists and is a directory (on same server or any?))
              validated = validateUrlPath(value);
              path = value;
            }
            if (value.equals("0")) break;
            m_obj = m_um.newObject(session, "", new UamsUrlResourceSpec(protocol, host, port, path), m_resourceType);
            value = "0";
          } else if (value.equals("4")) {
            // crypto resource
            String cryptoName = null;
            validated = false;
            while (!validated) {
              System.out.println("<crypto> Resource name:");
              value = m_reader.readLine();
              validated = validateJavaName(value);
              cryptoName = value;
            }
            // No "0" check here: the crypto name is used exactly as typed.
            m_obj = m_um.newObject(session, "",
                    new UamsCryptoResourceSpec(cryptoName), m_resourceType);
            value = "0";
          }
          // This test stands apart from the chain above, so after branches 1 to 4 have set value
          // to "0" it fails, and the trailing else sees "0" and stays quiet.
          if (value.equals("5")) {
            // gui resource
            String containerName = null;
            String componentTypeName = null;
            String componentIdName = null;
            System.out.println("<gui> container name:");
            value = m_reader.readLine();
            // The container name is taken as typed, without validation.
            containerName = value;
            if (value.equals("0")) break;
            validated = false;
            while (!validated) {
              System.out.println("<gui> component type name:");
              value = m_reader.readLine();
              validated = validateJavaName(value);
              componentTypeName = value;
            }
            if (value.equals("0")) break;
            validated = false;
            while (!validated) {
              System.out.println("<gui> component id name:");
              value = m_reader.readLine();
              validated = validateJavaName(value);
              componentIdName = value;
            }
            if (value.equals("0")) break;
            // Unlike the other types, this one looks up the resource type id again instead of
            // using m_resourceType.
            m_obj = m_um.newObject(session, null,
                    new UamsGuiResourceSpec(componentTypeName, containerName, componentIdName),
                    m_um.getTypeId(UamsResource.class.getName()));
            value = "0";
          } else if (!value.equals("0"))
            System.out.println("invalid option");
        } catch (Exception e) {
          if (verbose) e.printStackTrace();
          System.out.println("invalid option-");
        }
      }
    }

    /**
     * Works through the client token credential service by the user's name rather than on m_obj.
     * It creates a token credential and passes it to changeCredentials with null as the third
     * argument. Failures are printed, and the command returns normally.
     */
    private void setCTC() {
      if (m_obj != null && m_obj instanceof UamsUser) {
        UamsUser user = (UamsUser) m_obj;
        try {
          UamsClientTokenCredentialService ctcSrv = (UamsClientTokenCredentialService)
                  UamsSystem.getService(session, "UamsClientTokenCredentialService");
          ClientTokenCredential ctc = ctcSrv.createClientTokenCredential(session, user.getName(), 0L);
          ctcSrv.changeCredentials(session, user.getName(), null, ctc);
        } catch (UamsException e) {
          e.printStackTrace();
        }
      } else
        System.out.println("This command can be used only after the UAMS user was selected");
    }

    /**
     * Removes the user's client token credential through the same service, again by name only.
     */
    private void remCTC() {
      if (m_obj != null && m_obj instanceof UamsUser) {
        UamsUser user = (UamsUser) m_obj;
        try {
          UamsClientTokenCredentialService ctcSrv = (UamsClientTokenCredentialService)
                  UamsSystem.getService(session, "UamsClientTokenCredentialService");
          ctcSrv.removeClientTokenCredential(session, user.getName());
        } catch (UamsException e) {
          e.printStackTrace();
        }
      } else
        System.out.println("This command can be used only after the UAMS user was selected");
    }

    /**
     * Walks through the crypto settings one prompt at a time; each prompt waits until a non-blank
     * line is accepted. "s" keeps the current value. A value that fails to parse prints "invalid
     * option" and waits for another line without repeating the prompt.
     */
    private void updateCryptoResource() {
      if (m_obj == null || !(m_obj instanceof UamsCryptoResource)) {
        System.out.println("This command can be used only after the crypto resource was selected");
        return;
      }
      UamsCryptoResource ucr = (UamsCryptoResource) m_obj;
      System.out.println("set algorithm name or press 's' to skip:");
      while (true) {
        try {
          String value = m_reader.readLine();
          if (value.trim().equals("")) continue;
          if (!value.trim().equalsIgnoreCase("s"))
            ucr.setAlgorithmName(value.trim());
          break;
        } catch (Exception e) {
          if (verbose) e.printStackTrace();
          System.out.println("invalid option");
        }
      }
      System.out.println("select encryption key length or press 's' to skip:");
      while (true) {
        try {
          String value = m_reader.readLine();
          if (value.trim().equals("")) continue;
          if (!value.trim().equalsIgnoreCase("s")) {
            ucr.setKeyLength(Integer.parseInt(value));
          }
          break;
        } catch (Exception e) {
          if (verbose) e.printStackTrace();
          System.out.println("invalid option");
        }
      }
      System.out.println("select padding scheme or press 's' to skip:");
      while (true) {
        try {
          String value = m_reader.readLine();
          if (value.trim().equals("")) continue;
          if (!value.trim().equalsIgnoreCase("s")) {
            // The literal word null clears the padding; the mode prompt below follows the same
            // rule.
            if (value.trim().equals("null"))
              ucr.setAlgorithmPadding(null);
            else
              ucr.setAlgorithmPadding(value.trim());
          }
          break;
        } catch (Exception e) {
          if (verbose) e.printStackTrace();
          System.out.println("invalid option");
        }
      }
      System.out.println("select encryption Mode or press 's' to skip:");
      while (true) {
        try {
          String value = m_reader.readLine();
          if (value.trim().equals("")) continue;
          if (!value.trim().equalsIgnoreCase("s")) {
            if (value.trim().equals("null"))
              ucr.setAlgorithmMode(null);
            else
              ucr.setAlgorithmMode(value.trim());
          }
          break;
        } catch (Exception e) {
          if (verbose) e.printStackTrace();
          System.out.println("invalid option");
        }
      }
      System.out.println("Enter crypto key history length ('s' - to skip):");
      while (true) {
        try {
          String value = m_reader.readLine();
          if (value.trim().equals("")) continue;
          if (!value.trim().equalsIgnoreCase("s")) {
            ucr.setKeyHistoryLength(Integer.parseInt(value));
          }
          break;
        } catch (Exception e) {
          if (verbose) e.printStackTrace();
          System.out.println("invalid option");
        }
      }
      System.out.println("Enter crypto key usage limit (0 - for unlimited, 's' - to skip):");
      while (true) {
        try {
          String value = m_reader.readLine();
          if (value.trim().equals("")) continue;
          if (!value.trim().equalsIgnoreCase("s")) {
            ucr.setKeyUsageLimit(Integer.parseInt(value));
          }
          break;
        } catch (Exception e) {
          if (verbose) e.printStackTrace();
          System.out.println("invalid option");
        }
      }
      System.out.println("Enter crypto key expiration in days (0 - for unlimited, 's' - to skip):");
      while (true) {
        try {
          String value = m_reader.readLine();
          if (value.trim().equals("")) continue;
          if (!value.trim().equalsIgnoreCase("s")) {
            int keyExpiration = Integer.parseInt(value);
            // 0 is passed as the long 0L and any other count as the parsed int; the message
            // expiration below does the same.
            if (keyExpiration == 0)
              ucr.setKeyExpiration(0L);
            else ucr.setKeyExpiration(keyExpiration);
          }
          break;
        } catch (Exception e) {
          if (verbose) e.printStackTrace();
          System.out.println("invalid option");
        }
      }
      System.out.println("Enter encrypted message expiration in days (0 - for unlimited, 's' - to skip):");
      while (true) {
        try {
          String value = m_reader.readLine();
          if (value.trim().equals("")) continue;
          if (!value.trim().equalsIgnoreCase("s")) {
            int msgExpiration = Integer.parseInt(value);
            if (msgExpiration == 0)
              ucr.setMessageExpiration(0L);
            else ucr.setMessageExpiration(msgExpiration);
          }
          break;
        } catch (Exception e) {
          if (verbose) e.printStackTrace();
          System.out.println("invalid option");
        }
      }
      System.out.println("\nAdd header and trailer attributes ( 's'- to skip): ");
      System.out.println("");
      String value = "";
      try {
        System.out.println("1 - add USER ATTRIBUTE TO HEADER");
        System.out.println("2 - add DIGEST ATTRIBUTE TO HEADER");
        System.out.println("3 - add EXPIRATION ATTRIBUTE TO HEADER");
        System.out.println("4 - add CREATION ATTRIBUTE TO HEADER\n");
        System.out.println("5 - add USER ATTRIBUTE TO TRAILER");
        System.out.println("6 - add ROLE ATTRIBUTE TO TRAILER");
        System.out.println("7 - add EXPIRATION ATTRIBUTE TO TRAILER");
        System.out.println("8 - add CREATION ATTRIBUTE TO TRAILER\n");
        // Several attributes can be added one after another until "s" is typed. The menu items map
        // to the mask values 1, 2, 4 and 8: items 1-4 for the header and 5-8 for the trailer, so
        // item 7 sets trailer mask 4.
        while (value != null && !value.trim().equalsIgnoreCase("s")) {
          System.out.println("select attribute to add or press 's' to skip:");
          value = m_reader.readLine();
          if (value.trim().equals("")) continue;
          if (value.trim().equals("1"))
            ucr.setHeaderAttributes(1L);
          else if (value.trim().equals("2"))
            ucr.setHeaderAttributes(2L);
          else if (value.trim().equals("3"))
            ucr.setHeaderAttributes(4L);
          else if (value.trim().equals("4"))
            ucr.setHeaderAttributes(8L);
          else if (value.trim().equals("5"))
            ucr.setTrailerAttributes(1L);
          else if (value.trim().equals("6"))
            ucr.setTrailerAttributes(2L);
          else if (value.trim().equals("7"))
            ucr.setTrailerAttributes(4L);
          else if (value.trim().equals("8"))
            ucr.setTrailerAttributes(8L);
          else if (value.trim().equalsIgnoreCase("s")) ;
          else System.out.println("invalid value");
        }
      } catch (IOException e) {
        if (verbose) e.printStackTrace();
        System.out.println("invalid value");
      }
      System.out.println("\nRemove header and trailer attributes: ");
      System.out.println("");
      value = "";
      try {
        System.out.println("1 - remove USER ATTRIBUTE FROM HEADER");
        System.out.println("2 - remove DIGEST ATTRIBUTE FROM HEADER");
        System.out.println("3 - remove EXPIRATION ATTRIBUTE FROM HEADER");
        System.out.println("4 - remove CREATION ATTRIBUTE FROM HEADER\n");
        System.out.println("5 - remove USER ATTRIBUTE FROM TRAILER");
        System.out.println("6 - remove ROLE ATTRIBUTE FROM TRAILER");
        System.out.println("7 - remove EXPIRATION ATTRIBUTE FROM TRAILER");
        System.out.println("8 - remove CREATION ATTRIBUTE FROM TRAILER\n");
        // Same numbering and mask values as the add loop, clearing instead of setting.
        while (value != null && !value.trim().equalsIgnoreCase("s")) {
          System.out.println("select attribute to remove or press 's' to skip:");
          value = m_reader.readLine();
          if (value.trim().equals("")) continue;
          if (value.trim().equals("1"))
            ucr.clearHeaderAttributes(1L);
          else if (value.trim().equals("2"))
            ucr.clearHeaderAttributes(2L);
          else if (value.trim().equals("3"))
            ucr.clearHeaderAttributes(4L);
          else if (value.trim().equals("4"))
            ucr.clearHeaderAttributes(8L);
          else if (value.trim().equals("5"))
            ucr.clearTrailerAttributes(1L);
          else if (value.trim().equals("6"))
            ucr.clearTrailerAttributes(2L);
          else if (value.trim().equals("7"))
            ucr.clearTrailerAttributes(4L);
          else if (value.trim().equals("8"))
            ucr.clearTrailerAttributes(8L);
          else if (value.trim().equalsIgnoreCase("s")) ;
          else System.out.println("invalid value");
        }
      } catch (IOException e) {
        if (verbose) e.printStackTrace();
        System.out.println("invalid value");
      }

    }

    /**
     * Prints a warning when the path does not begin with a letter, digit, Latin-1 letter, '/' or
     * '.'.
     */
    private boolean validateUrlPath(String path) {
      StringReader sr = new StringReader(path);
      StreamTokenizer st = new StreamTokenizer(sr);

      st.resetSyntax();
      st.wordChars('a', 'z');
      st.wordChars('A', 'Z');
      st.wordChars(0xA0, 0xFF);
      st.wordChars('0', '9');
      st.wordChars('/', '/');
      st.wordChars('.', '.');
      try {
        if (st.nextToken() != StreamTokenizer.TT_WORD || st.sval.equals(""))
          System.out.println("Invalid URL path");
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    private boolean validateIntValue(String number) {
      try {
        Integer.parseInt(number);
        return true;
      } catch (NumberFormatException e) {
        return false;
      }
    }


    /**
     * Prints a warning when the value does not begin with a letter, digit, Latin-1 letter or '.';
     * digits count, so "0" passes without one.
     */
    private boolean validateJavaName(String value) {
      StringReader sr = new StringReader(value);
      StreamTokenizer st = new StreamTokenizer(sr);

      st.resetSyntax();
      st.wordChars('a', 'z');
      st.wordChars('A', 'Z');
      st.wordChars(0xA0, 0xFF);
      st.wordChars('0', '9');
      st.wordChars('.', '.');
      try {
        if (st.nextToken() != StreamTokenizer.TT_WORD || st.sval.equals(""))
          System.out.println("Invalid string value");
        return true;
      } catch (IOException e) {
        return false;
      }
    }

    /**
     * Only a UamsResource takes a policy name; null removes it, which is how rempolicy works.
     */
    void setResourcePolicy(String policyName) {
      if (!(m_obj instanceof UamsResource)) {
        System.out.println("This command can be used only after the resource was selected");
        return;
      }
      ((UamsResource) m_obj).setPolicy(policyName);
    }

    /**
     * Prints nothing when the resource has no policy.
     */
    void getResourcePolicy() {
      if (!(m_obj instanceof UamsResource)) {
        System.out.println("This command can be used only after the resource was selected");
        return;
      }
      if (((UamsResource) m_obj).getPolicy() != null)
        System.out.println(((UamsResource) m_obj).getPolicy());
    }


    /**
     * Prefix match in COMMANDS order: "ru" gives rulelist, ruleclasses, rulemtd and rulemtds.
     */
    List getSimilarCommands(String command) {
      List list = new ArrayList();
      for (int i = 0; i < COMMANDS.length; i++) {
        if (COMMANDS[i].getName().startsWith(command)) {
          list.add(COMMANDS[i].getName());
        }
      }
      return list;
    }

    /**
     * Prints the suggestions tab-separated, four per line, and nothing when no command has that
     * prefix.
     */
    void printSimilarCommands(String command) {
      List simCommands = getSimilarCommands(command);
      if (simCommands != null && simCommands.size() > 0) {
        System.out.println("Did you mean:");
        int i = 1;
        for (Iterator iter = simCommands.iterator(); iter.hasNext(); i++) {
          System.out.print(iter.next() + "\t\t");
          if (i % 4 == 0)
            System.out.println();
        }
        System.out.println();
      }
    }

    /**
     * Exact name lookup; an unknown name falls back to prefix suggestions.
     */
    void helpOnCommand(String command) {
      boolean found = false;
      for (int i = 0; i < COMMANDS.length; i++) {
        if (COMMANDS[i].getName().equals(command)) {
          System.out.println(COMMANDS[i]);
          found = true;
          break;
        }
      }
      if (!found) {
        System.out.println("Invalid command");
        printSimilarCommands(command);
      }
    }

    /**
     * Lists only the groups that fit the current state: first by rule-stack position, then by the
     * interfaces of the current object, then object commands when an object is current, and the
     * local and other commands every time.
     */
    void help() {
      if (m_obj instanceof UamsRulePolicy && !rulesVector.isEmpty()) {
        // A switch number on top adds the switch-rule group.
        if (rulesVector.lastElement() instanceof Integer) {
          System.out.println("Switch Rule commands:");
          for (int i = 0; i < COMMANDS_SWITCH_RULE.length; i++) {
            Command command = COMMANDS_SWITCH_RULE[i];
            System.out.println("\t" + command);
          }
        }
        if (rulesVector.lastElement() instanceof UamsMultiRule ||
                rulesVector.lastElement() instanceof UamsSwitchRule) {
          System.out.println("Rule Owner commands:");
          for (int i = 0; i < COMMANDS_RULE_OWNER.length; i++) {
            Command command = COMMANDS_RULE_OWNER[i];
            System.out.println("\t" + command);
          }
        }

        // Rule commands are listed for any non-empty stack, even when a switch number or a multi
        // rule is on top.
        System.out.println("Rule commands:");
        for (int i = 0; i < COMMANDS_RULE.length; i++) {
          Command command = COMMANDS_RULE[i];
          System.out.println("\t" + command);
        }
      }
      // At the policy level, before any rule has been entered.
      if (m_obj instanceof UamsPolicy && rulesVector.isEmpty()) {
        System.out.println("Rule Owner commands:");
        for (int i = 0; i < COMMANDS_RULE_OWNER.length; i++) {
          Command command = COMMANDS_RULE_OWNER[i];
          System.out.println("\t" + command);
        }

        System.out.println("Policy commands:");
        for (int i = 0; i < COMMANDS_POLICY.length; i++) {
          Command command = COMMANDS_POLICY[i];
          System.out.println("\t" + command);
        }
      }

      if (m_obj instanceof UamsResource) {
        System.out.println("Resource commands:");
        for (int i = 0; i < COMMANDS_RESOURCE.length; i++) {
          Command command = COMMANDS_RESOURCE[i];
          System.out.println("\t" + command);
        }
      }

      if (m_obj instanceof UamsUser) {
        System.out.println("User commands:");
        for (int i = 0; i < COMMANDS_USER.length; i++) {
          Command command = COMMANDS_USER[i];
          System.out.println("\t" + command);
        }
      }
      if (m_obj instanceof UamsRolePlayer) {
        System.out.println("Role Player commands:");
        for (int i = 0; i < COMMANDS_ROLE_OWNER.length; i++) {
          Command command = COMMANDS_ROLE_OWNER[i];
          System.out.println("\t" + command);
        }
      }
      if (m_obj instanceof UamsPropertiesOwner) {
        System.out.println("Properties Owner commands:");
        for (int i = 0; i < COMMANDS_PROPS_OWNER.length; i++) {
          Command command = COMMANDS_PROPS_OWNER[i];
          System.out.println("\t" + command);
        }
      }
      if (m_obj != null) {
        System.out.println("Object commands:");
        for (int i = 0; i < COMMANDS_OBJECT.length; i++) {
          Command command = COMMANDS_OBJECT[i];
          System.out.println("\t" + command);
        }
      }
      System.out.println("Local commands:");
      for (int i = 0; i < COMMANDS_LOCAL.length; i++) {
        Command command = COMMANDS_LOCAL[i];
        System.out.println("\t" + command);
      }
      System.out.println("Other commands:");
      for (int i = 0; i < COMMANDS_OTHER.length; i++) {
        Command command = COMMANDS_OTHER[i];
        System.out.println("\t" + command);
      }
    }

    /**
     * Prints every group regardless of state, so a command that belongs to several groups, such as
     * addrule, appears more than once.
     */
    void helpAll() {
      System.out.println("Switch Rule commands:");
      for (int i = 0; i < COMMANDS_SWITCH_RULE.length; i++) {
        Command command = COMMANDS_SWITCH_RULE[i];
        System.out.println("\t" + command);
      }
      System.out.println("Rule commands:");
      for (int i = 0; i < COMMANDS_RULE.length; i++) {
        Command command = COMMANDS_RULE[i];
        System.out.println("\t" + command);
      }
      System.out.println("Rule Owner commands:");
      for (int i = 0; i < COMMANDS_RULE_OWNER.length; i++) {
        Command command = COMMANDS_RULE_OWNER[i];
        System.out.println("\t" + command);
      }

      System.out.println("Policy commands:");
      for (int i = 0; i < COMMANDS_POLICY.length; i++) {
        Command command = COMMANDS_POLICY[i];
        System.out.println("\t" + command);
      }

      System.out.println("Resource commands:");
      for (int i = 0; i < COMMANDS_RESOURCE.length; i++) {
        Command command = COMMANDS_RESOURCE[i];
        System.out.println("\t" + command);
      }
      System.out.println("User commands:");
      for (int i = 0; i < COMMANDS_USER.length; i++) {
        Command command = COMMANDS_USER[i];
        System.out.println("\t" + command);
      }

      System.out.println("Role Player commands:");
      for (int i = 0; i < COMMANDS_ROLE_OWNER.length; i++) {
        Command command = COMMANDS_ROLE_OWNER[i];
        System.out.println("\t" + command);
      }
      System.out.println("Properties Owner commands:");
      for (int i = 0; i < COMMANDS_PROPS_OWNER.length; i++) {
        Command command = COMMANDS_PROPS_OWNER[i];
        System.out.println("\t" + command);
      }
      System.out.println("Object commands:");
      for (int i = 0; i < COMMANDS_OBJECT.length; i++) {
        Command command = COMMANDS_OBJECT[i];
        System.out.println("\t" + command);
      }
      System.out.println("Local commands:");
      for (int i = 0; i < COMMANDS_LOCAL.length; i++) {
        Command command = COMMANDS_LOCAL[i];
        System.out.println("\t" + command);
      }
      System.out.println("Other commands:");
      for (int i = 0; i < COMMANDS_OTHER.length; i++) {
        Command command = COMMANDS_OTHER[i];
        System.out.println("\t" + command);
      }
    }
  }
}
