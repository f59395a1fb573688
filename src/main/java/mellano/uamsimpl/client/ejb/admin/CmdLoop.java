/*
 * Runs an interactive console for building one user or role in memory and pushing it to, pulling
 * it from, or searching a UAMS repository through a UamsManager and an already opened session.
 * loop prints a prompt, reads a command word, dispatches on the parsed code, and repeats until
 * quit or end of input; commands that take arguments read further tokens from the same input
 * stream. Every edit or store command works on the single current object m_obj, which user and
 * role replace, del clears and get overwrites with the repository copy. Errors from any command
 * are printed and the loop goes on.
 */
package mellano.uamsimpl.client.ejb.admin;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsProperties;
import mellano.uams.UamsPropertiesOwner;
import mellano.uams.UamsRole;
import mellano.uams.UamsRoleImpl;
import mellano.uams.UamsRolePlayer;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsUserInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

class CmdLoop {
    // maximal number of role depth
    final static int MAX_ROLE_DEPTH = 256;

    // command codes
    final static int CMD_UNKNOWN = 0;
    // Create group
    final static int CMD_NEW_USER = 1;
    final static int CMD_NEW_ROLE = 2;
    final static int CMD_DEL_OBJECT = 3;
    // Edit Group
    final static int CMD_SET_PWD = 10;
    final static int CMD_ADD_ROLE = 11;
    final static int CMD_REM_ROLE = 12;
    final static int CMD_SET_PROP = 13;
    final static int CMD_REM_PROP = 14;
    final static int CMD_SET_EXPR_DATE = 15;
    final static int CMD_ROLE_LIST = 16;
    // Flags
    final static int CMD_FLAGS = 20;
    // Access repository
    final static int CMD_ADD_OBJECT = 30;
    final static int CMD_REM_OBJECT = 31;
    final static int CMD_SET_OBJECT = 32;
    final static int CMD_GET_OBJECT = 33;
    // Misc group
    final static int CMD_SEARCH_OBJECT = 40;
    final static int CMD_PRN_OBJECT = 41;
    final static int CMD_HELP = 42;
    final static int CMD_QUIT = 43;

    // Commands and help info
    final static String COMMANDS = "\n" +
            "Creation Commands: \n" +
            "    user  name     create new local user\n" +
            "    role  name     create new local role\n" +
            "    del            delete a current local user or role\n" +
            "\n" +
            "Edit commands:\n" +
            "    pwd password   set password of the current user\n" +
            "    addr name      add role name to the current user\n" +
            "    remr name      remove role name from the current user\n" +
            "    setp name val  set property name with value val\n" +
            "    remp name      remove property name\n" +
            "    setd \"date(dd/mm/yyyy)\"    set new expire date of the account\n" +
            "\n" +
            "Set/Clear account flags commands:\n" +
            "    [+|-]Flags\n" +
            "       where 'Flags' is one or more of:\n" +
            "                   A - active\n" +
            "                   D - disabled\n" +
            "                   L - locked\n" +
            "                   N - never expired\n" +
            "\n" +
            "Repository Access/Update Commands:\n" +
            "    add            add the current user/role to uams\n" +
            "    rem            remove the current user/role from uams\n" +
            "    set            update the current user/role in uams\n" +
            "    get            get an user/role from uams\n" +
            "\n" +
            "Other Commands:\n" +
            "    rlist          show all roles (direct and indirect) of the object\n"
            +
            "    search Object ResSize Filter\n" +
            "       where 'Object'  is user or role\n" +
            "             'ResSize' is a maximal object number of a search\n" +
            "             'Filter'  is RFC 2254 filter\n" +
            "    print          print current user/role\n" +
            "    help           print help message\n" +
            "    quit           quit";

    // main data
    protected UamsManager m_um;
    /**
     * Session handle opened by the caller; passed unchanged to every manager call and never closed
     * here.
     */
    protected Object session;
    /**
     * Current object; null until a user or role command, and set back to null by del.
     */
    protected UamsObject m_obj = null;
    /**
     * Last parsed command. getStringToken resets it to CMD_UNKNOWN on a bad token, so a failed
     * command never leaves CMD_QUIT set and the loop keeps running. At end of input it sets
     * CMD_QUIT, so the loop ends.
     */
    protected int m_cmd = CMD_UNKNOWN;

    // tokenizers
    protected BufferedReader m_reader = new BufferedReader(new InputStreamReader(
            System.in));
    /**
     * All three tokenizers wrap the same m_reader, so whichever one reads next continues from the
     * same position in standard input.
     */
    protected java.io.StreamTokenizer m_st = new java.io.StreamTokenizer(m_reader);
    /**
     * Used only by the setd handler to read the quoted date; the constructor gives it no syntax
     * setup.
     */
    protected java.io.StreamTokenizer m_dt = new java.io.StreamTokenizer(m_reader);
    protected java.io.StreamTokenizer m_fst = new java.io.StreamTokenizer(m_reader);

    CmdLoop(Object session, UamsManager um) {
        m_um = um;
        this.session = session;

        // resetSyntax makes every character ordinary and turns off number parsing, so digits
        // arrive inside TT_WORD tokens; search relies on this to read its count as a string. A
        // character in no class below, such as '=' or '.', becomes its own one-character token.
        m_st.resetSyntax();
        m_st.wordChars('a', 'z');
        m_st.wordChars('A', 'Z');
        m_st.wordChars(160, 255);
        m_st.wordChars('0', '9');
        m_st.wordChars('+', '+');
        m_st.wordChars('-', '-');
        m_st.wordChars('/', '/');
        m_st.wordChars('_', '_');
        // Control characters and space separate tokens. A quoted token comes back with the quote
        // character as its type, not TT_WORD, so getStringToken rejects it.
        m_st.whitespaceChars(0, 32);
        m_st.quoteChar('"');
        m_st.quoteChar('\'');

        m_fst.resetSyntax();
        m_fst.wordChars('a', 'z');
        m_fst.wordChars('A', 'Z');
        m_st.whitespaceChars(0, 25);
    }

    // Process commands
    void loop() {
        // Exceptions are caught inside the do body so one bad command does not end the session;
        // the exit test sees CMD_QUIT only from the quit command or from getStringToken reaching
        // end of input.
        do {
            try {
                getCommand();
                switch (m_cmd) {
                    case CMD_UNKNOWN:
                        System.out.println("\nDon't know how to do it...\n");
                        break;

                    case CMD_NEW_USER:
                        // The name is the next word; with no word, getStringToken throws before
                        // the assignment and m_obj keeps its previous value.
                        m_obj = new UamsUserImpl(getStringToken());
                        ((UamsUser) m_obj).setProperties(null);
                        break;

                    case CMD_NEW_ROLE:
                        m_obj = new UamsRoleImpl(getStringToken());
                        break;

                    case CMD_DEL_OBJECT:
                        m_obj = null;
                        break;

                    case CMD_PRN_OBJECT:
                        if (m_obj != null) {
                            System.out.println(m_obj);
                        } else {
                            System.out.println("null");
                        }
                        break;

                    case CMD_SET_PWD:
                        if (m_obj != null) {
                            // With a role as the current object this cast throws
                            // ClassCastException, which the loop's catch prints.
                            UamsUser uu = (UamsUser) m_obj;
                            String password = getStringToken();
                            uu.setCredentials(new UamsPasswordCredential(password));
                        } else { // m_obj == null
                            System.out.println("User is not created.");
                        }
                        break;

                    case CMD_ADD_ROLE:
                        if (m_obj != null) {
                            ((UamsRolePlayer) m_obj)
                                    .addRole(new UamsPrincipalImpl(getStringToken()));
                        } else { // m_obj == null
                            System.out.println("User or Role is not created.");
                        }
                        break;

                    case CMD_REM_ROLE:
                        if (m_obj != null) {
                            ((UamsRolePlayer) m_obj)
                                    .removeRole(new UamsPrincipalImpl(getStringToken()));
                        } else { // m_obj == null
                            System.out.println("User or Role is not created.");
                        }
                        break;

                    case CMD_SET_PROP:
                        if (m_obj != null) {
                            UamsPropertiesOwner po = (UamsPropertiesOwner) m_obj;
                            String key = getStringToken();
                            String val = getStringToken();
                            // Properties are created on first use, so setp also works on an object
                            // whose properties are null. Example: setp color blue stores
                            // color=blue.
                            UamsProperties m_properties = po.getProperties();
                            if (m_properties != null) {
                                m_properties.put(key, val);
                            } else {
                                po.setProperties(new UamsProperties());
                                po.getProperties().put(key, val);
                            }
                        } else { // m_obj == null
                            System.out.println("User or Role is not created.");
                        }
                        break;

                    case CMD_REM_PROP:
                        if (m_obj != null) {
                            UamsPropertiesOwner po = (UamsPropertiesOwner) m_obj;
                            String key = getStringToken();
                            UamsProperties m_properties = po.getProperties();
                            // Removing a key when there are no properties does nothing.
                            if (m_properties != null) {
                                m_properties.remove(key);
                            }
                        } else { // m_obj == null
                            System.out.println("User or Role is not created.");
                        }
                        break;

                    case CMD_SET_EXPR_DATE:
                        if (m_obj != null) {
                            UamsUser uu = (UamsUser) m_obj;
                            m_dt.quoteChar('"');
                            m_dt.nextToken();
                            String date_str = m_dt.sval;
                            // Create date format
                            SimpleDateFormat format = new SimpleDateFormat(
                                    "dd/MM/yyyy");
                            // set non-lenient parsing
                            format.setLenient(false);
                            Date dateObj;
                            try {
                                // Non-lenient parsing rejects out-of-range fields such as day 32
                                // or month 13 instead of rolling them into a later date; the
                                // stored value is midnight of that day in the default time zone,
                                // as milliseconds since the epoch.
                                dateObj = format.parse(date_str);
                                long date = dateObj.getTime();
                                uu.setExpiration(date);
                            } catch (java.text.ParseException ex) {
                                System.out.println("Illegal date");
                            }
                        } else { // m_obj == null
                            System.out.println("User is not created.");
                        }
                        break;

                    case CMD_ROLE_LIST:
                        if (m_obj != null) {
                            // Only roles are accepted here; for a user the message is printed and
                            // the break leaves the switch.
                            if (!(m_obj instanceof UamsRole)) {
                                System.out
                                        .println("This command is not supported for this object.");
                                break;
                            }
                            String name = m_obj.getName();
                            // The domain is everything before the last '/': for the name a/b/r it
                            // is a/b, and every listed role name gets that prefix before lookup; a
                            // name without '/' gives no prefix.
                            int idx = name.lastIndexOf('/');

                            String domain = (idx != -1) ? name.substring(0, idx)
                                    : null;
                            System.out.println(name);
                            showAllRoles((UamsRolePlayer) m_obj, domain);
                        } else { // m_obj == null
                            System.out.println("Object is not created.");
                        }
                        break;

                    case CMD_FLAGS:
                        if (m_obj != null) {
                            UamsUser uu = (UamsUser) m_obj;
                            long flags = 0;
                            // getCommand pushed this word back, so this reads the whole
                            // sign-plus-letters token again.
                            String str = (getStringToken()).toUpperCase();
                            boolean setOn = (str.charAt(0) == '+');
                            // Index 0 holds the sign and is skipped; the letters are scanned right
                            // to left. Example: -L gives setOn false and flags ACCOUNT_LOCKED,
                            // resets the bad login count to 0 and clears the flag; +AD sets ACTIVE
                            // and DISABLED together. A lone + or - leaves flags at 0.
                            for (int i = str.length() - 1; i != 0; i--) {
                                switch (str.charAt(i)) {
                                    case 'D':
                                        flags |= UamsUserInfo.ACCOUNT_DISABLED;
                                        break;
                                    case 'L':
                                        flags |= UamsUserInfo.ACCOUNT_LOCKED;
                                        if (!setOn) {
                                            uu.setBadLoginCount(0);
                                        }
                                        break;
                                    case 'A':
                                        flags |= UamsUserInfo.ACCOUNT_ACTIVE;
                                        break;
                                    case 'N':
                                        flags |= UamsUserInfo.ACCOUNT_NEVER_EXPIRED;
                                        break;
                                    // An unknown letter is reported, but the other letters in the
                                    // token are still applied.
                                    default:
                                        System.out.println("Flag " + str.charAt(i)
                                                + " is unknown");
                                }
                            }
                            if (setOn) {
                                uu.setFlags(flags);
                            } else {
                                uu.clearFlags(flags);
                            }
                        } else { // m_obj == null
                            System.out.println("User is not created.");
                        }
                        break;

                    case CMD_ADD_OBJECT:
                        if (m_obj != null) {
                            // verify runs first; if it throws, the add is skipped and the loop
                            // prints the exception.
                            m_obj.verify();
                            // Anything that is not a user is treated as a role here and in rem,
                            // set and get.
                            if (m_obj instanceof UamsUser) {
                                m_um.addUser(session, (UamsUser) m_obj);
                            } else {
                                m_um.addRole(session, (UamsRole) m_obj);
                            }
                        } else { // m_obj == null
                            System.out.println("User or Role is not created.");
                        }
                        break;

                    case CMD_REM_OBJECT:
                        if (m_obj != null) {
                            if (m_obj instanceof UamsUser) {
                                m_um.removeUser(session, m_obj);
                            } else {
                                m_um.removeRole(session, m_obj);
                            }
                        } else { // m_obj == null
                            System.out.println("User or Role is not created.");
                        }
                        break;

                    case CMD_SET_OBJECT:
                        if (m_obj != null) {
                            if (m_obj instanceof UamsUser) {
                                m_um.setUser(session, (UamsUser) m_obj);
                            } else {
                                m_um.setRole(session, (UamsRole) m_obj);
                            }
                        } else { // m_obj == null
                            System.out.println("User is not created.");
                        }
                        break;

                    case CMD_GET_OBJECT:
                        if (m_obj != null) {
                            if (m_obj instanceof UamsUser) {
                                // The current object serves as the lookup key and is replaced by
                                // the repository's copy, so unsaved local edits to it are lost.
                                m_obj = m_um.getUser(session, m_obj);
                            } else {
                                m_obj = m_um.getRole(session, m_obj);
                            }
                        } else { // m_obj == null
                            System.out.println("User or Role was not created.");
                        }
                        break;

                    case CMD_SEARCH_OBJECT:
                        String object = getStringToken();
                        // The count is read as a word token, since digits are word characters, and
                        // parsed in base 10; a non-number throws NumberFormatException, which the
                        // loop prints.
                        int max = Integer.parseInt(getStringToken(), 10);
                        // The filter is taken as the rest of the input line straight from the
                        // shared reader, so its spaces, parentheses and '=' signs stay intact
                        // instead of being split into tokens.
                        String filter = m_reader.readLine();

                        UamsEnumeration e = null;
                        if (object.equalsIgnoreCase("user")) {
                            e = m_um.getUsers(session, filter, max);
                        } else if (object.equalsIgnoreCase("role")) {
                            e = m_um.getRoles(session, filter, max);
                        } else {
                            System.out.println("Unexpected object type.");
                            break;
                        }
                        while (e.hasMore()) {
                            System.out.println(e.next());
                        }
                        break;

                    case CMD_QUIT:
                        // Nothing to do; the loop's exit test ends the session.
                        break;

                    case CMD_HELP:
                        System.out.println(COMMANDS);
                        break;

                    default:
                        System.out.println("\nDon't know how to do it...\n");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (m_cmd != CMD_QUIT);

    }

    String getObjectType() {
        if (m_obj instanceof UamsUser) {
            return "user:";
        } else if (m_obj instanceof UamsRole) {
            return "role:";
        }
        return "unknown:";
    }

    void getCommand() throws Exception {
        // The prompt shows the current object's type and name, for example role:admins>, or just >
        // when there is none.
        System.out.print("\r"
                + ((m_obj != null) ? (getObjectType() + m_obj.getName()) : "")
                + ">");
        if (getStringToken() == null) {
            return;
        }

        // Command words are matched case-sensitively; getStringToken only returns non-empty words,
        // so charAt(0) below is always in range.
        if (m_st.sval.equals("user")) {
            m_cmd = CMD_NEW_USER;
        } else if (m_st.sval.equals("role")) {
            m_cmd = CMD_NEW_ROLE;
        } else if (m_st.sval.equals("del")) {
            m_cmd = CMD_DEL_OBJECT;
        } else if (m_st.sval.equals("pwd")) {
            m_cmd = CMD_SET_PWD;
        } else if (m_st.sval.equals("addr")) {
            m_cmd = CMD_ADD_ROLE;
        } else if (m_st.sval.equals("remr")) {
            m_cmd = CMD_REM_ROLE;
        } else if (m_st.sval.equals("setp")) {
            m_cmd = CMD_SET_PROP;
        } else if (m_st.sval.equals("remp")) {
            m_cmd = CMD_REM_PROP;
        } else if (m_st.sval.equals("setd")) {
            m_cmd = CMD_SET_EXPR_DATE;
        } else if (m_st.sval.equals("rlist")) {
            m_cmd = CMD_ROLE_LIST;
        } else if ((m_st.sval.charAt(0) == '+') || (m_st.sval.charAt(0) == '-')) {
            m_cmd = CMD_FLAGS;
            // The flag word is pushed back so the CMD_FLAGS handler reads it again as its
            // argument.
            m_st.pushBack();
        } else if (m_st.sval.equals("add")) {
            m_cmd = CMD_ADD_OBJECT;
        } else if (m_st.sval.equals("rem")) {
            m_cmd = CMD_REM_OBJECT;
        } else if (m_st.sval.equals("set")) {
            m_cmd = CMD_SET_OBJECT;
        } else if (m_st.sval.equals("get")) {
            m_cmd = CMD_GET_OBJECT;
        } else if (m_st.sval.equals("search")) {
            m_cmd = CMD_SEARCH_OBJECT;
        } else if (m_st.sval.equals("print")) {
            m_cmd = CMD_PRN_OBJECT;
        } else if (m_st.sval.equals("quit")) {
            m_cmd = CMD_QUIT;
        } else if (m_st.sval.equals("help")) {
            m_cmd = CMD_HELP;
        } else {
            // An unmatched word gives CMD_UNKNOWN; any argument words after it on the line are
            // then read as the next commands.
            m_cmd = CMD_UNKNOWN;
        }
    }

    /**
     * Accepts only non-empty word tokens. End of input sets CMD_QUIT; anything else sets
     * CMD_UNKNOWN. Both throw, so callers never receive null.
     */
    String getStringToken() throws Exception {
        int ttype = m_st.nextToken();
        if ((ttype == java.io.StreamTokenizer.TT_WORD)
                && (!m_st.sval.equals(""))) {
            return m_st.sval;
        }
        m_cmd = (ttype == java.io.StreamTokenizer.TT_EOF) ? CMD_QUIT : CMD_UNKNOWN;
        throw new Exception("String is expected");
    }

    /**
     * Prints the role tree from depth 0 and ends it with a blank line.
     */
    void showAllRoles(UamsRolePlayer rp, String domain) throws RemoteException {
        showAllRoles(rp, 0, domain);
        System.out.println();
    }

    /**
     * Depth-first walk: each role name from rp is prefixed with domain, fetched from the
     * repository, printed after one dash per level, then expanded recursively. The depth cap stops
     * a cycle, such as a role that contains itself, from recursing without end.
     */
    void showAllRoles(UamsRolePlayer rp, int depth, String domain) throws RemoteException {
        if (depth == MAX_ROLE_DEPTH) {
            System.out.println("Maximal role depth " + MAX_ROLE_DEPTH
                    + " is achieved!");
            return;
        }

        Enumeration e = rp.getRoles();
        while (e.hasMoreElements()) {
            System.out.print("    ");
            for (int i = 0; i < depth; i++) {
                System.out.print("-");
            }
            System.out.print("-> ");

            // getRoles yields role names as strings, not role objects, so each one is looked up
            // again below.
            String rolename = (String) e.nextElement();
            if (domain != null) {
                rolename = domain + "/" + rolename;
            }
            System.out.print(rolename);

            UamsRole role = new UamsRoleImpl(rolename);
            try {
                role = m_um.getRole(session, role);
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
}
