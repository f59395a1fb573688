package mellano.uamsimpl.server.storage.multi;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uamsimpl.shared.utils.UamsSerializableEnumeration;

import java.security.Principal;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Multi-manager Uams manager implementation. This class takes multiple
 * manager organized by domains (or name spaces if you will) and provides
 * access to all of them from one point
 * 
 */
public class MultiManagerImpl implements UamsManager
{
    /**
     * Comma-separated entries of the form domain:classname with an optional third field for flags,
     * for example "sales:SomeManager:T".
     */
    protected static final String PN_MANAGER_CLASSES = "multi.manager.classes";
    /**
     * Domain that receives user names without a domain part; if it is unset, such names are
     * rejected as not found.
     */
    protected static final String PN_USERDEFAULT_MANAGER = "multi.manager.userdefault";
    protected static final String PN_ROLEDEFAULT_MANAGER = "multi.manager.roledefault";
    public static final String UAMS_DOMAIN_KEY = "uams_domain";

    protected static final int         DEFAULT_USERDEFAULT_MANAGER = -1;
    protected static final int         DEFAULT_ROLEDEFAULT_MANAGER = -1;

    protected static final int         DOMAIN = 0;
    protected static final int         NAME   = 1;

    /**
     * Kept in configuration order; m_userDefault and m_roleDefault hold indexes into this array.
     */
    ManagerEntry[]             m_managers;
    protected UamsTicketHelper         m_ticketHelper = null;
    protected Object                     m_secret = null;
    protected int m_userDefault = DEFAULT_USERDEFAULT_MANAGER;
    protected int m_roleDefault = DEFAULT_ROLEDEFAULT_MANAGER;

    /**
     * Default constructor.  This constructor creates an MultiManagerImpl
     * instance based on user supplied class name
     *
     * @exception Error        Error in case low-level manager cannot be created
     */
    public MultiManagerImpl() 
    {
        String str = UamsSystem.getProperty(PN_MANAGER_CLASSES, null);
        
        if (str==null)
            throw new Error("MultiManagerImpl: could not find a sub-manager list");

        StringTokenizer st = new StringTokenizer(str, ",");
        m_managers = new ManagerEntry[st.countTokens()];
        m_ticketHelper = UamsAuthentication.getTicketHelper(m_secret);

        // The body runs once before any token test; a list with no entries fails in nextToken and
        // is reported as a format error.
        int i=0;
        // go over the list of manager classes in the order supplied
        // in the args
        do {
            try {
                StringTokenizer tok = new StringTokenizer(st.nextToken(), ":", false);
                m_managers[i] = new ManagerEntry();
                m_managers[i].name = tok.nextToken().trim();
                
                // check if duplicated (in order to avoid problems later on)
                for (int j=0; j<i; j++) {
                    // Names must be unique because getDomainId returns the first match; a repeated
                    // domain could never be reached.
                    if (m_managers[i].name.equals(m_managers[j].name))
                        throw new Error("MultiManagerImpl: configuration error - " +
                                        "duplicated domain name "+m_managers[i].name);
                }
                
                // get the class name
                String classname = tok.nextToken().trim();
                
                // get actual manager instance
                try { 
                    m_managers[i].manager = (UamsManager)Class.forName(classname).newInstance();
                } catch (Exception e) {
                    throw new Error("MultiManagerImpl: could not create instance of manager: " +
                                    classname);
                }
                
                // see if flags are supplied
                if (tok.hasMoreTokens()) {
                    // Only the letter T is recognised in the flags field; any other characters are
                    // ignored.
                    m_managers[i].setFlags( tok.nextToken().trim() );
                }
            } catch (NoSuchElementException e) {
                throw new Error("MultiManagerImpl: argument format error");
            }
            i++;
        } while (st.hasMoreTokens());

        // get default user and role managers
        String defUserDomainName = UamsSystem.getProperty(PN_USERDEFAULT_MANAGER, null);
        String defRoleDomainName = UamsSystem.getProperty(PN_ROLEDEFAULT_MANAGER, null);

        try {
            // Each default is looked up with -1 as the default index, so an unknown domain name
            // leaves it at -1.
            if (defUserDomainName != null) 
                m_userDefault = getDomainId(defUserDomainName.trim(), DEFAULT_USERDEFAULT_MANAGER);
            if (defRoleDomainName != null) 
                m_roleDefault = getDomainId(defRoleDomainName.trim(), DEFAULT_ROLEDEFAULT_MANAGER);
        } catch (UamsException e) {
            throw new Error("MultiManagerImpl: error - "+e.getMessage());
        }
    }

    // UAMS user methods
    /**
     * Open a session for the caller to perfrom operations with in
     * this case simply call the children manager openUamsSession
     *
     * @param owner          principal info associated with opener
     *
     * @return Object        always null
     *
     * @exception UamsException  UAMS original exception
     */
    public Object openUamsSession( Principal owner )
        throws UamsException 
    {
        // Each child opens its own session, but the result is dropped; every child call in this
        // class passes a null session.
        for (int i=0; i<m_managers.length; i++)
            m_managers[i].manager.openUamsSession( owner );
        return null;
    }

    /**
     * Close a UAMS session for the caller.  In this case simply call the 
     * children manager closeUamsSession
     *
     * @param session        ignored
     *
     * @exception UamsException  UAMS original exception
     *
     * @see  UamsManager#closeUamsSession
     */
    public void closeUamsSession( Object session )
        throws UamsException 
    {
        for (int i=0; i<m_managers.length; i++)
            m_managers[i].manager.closeUamsSession( null );
    }

    /**
     * Add a new user to the data storage.  First we determine the domain
     * of the new user and then we create a new user object by cloning
     * the original one, then we change its name to be realm relative
     * and then add it to the storage
     *
     * @param session         session information
     * @param user             new user to be added to the storage
     *
     * @exception UamsException  UAMS original exception
     */
    public void addUser( Object session, UamsUser user )
        throws UamsException 
    {
        String fullName = user.getName();
        // A ticket is routed by its principal name, but a TICKET_REQUIRED manager is given the
        // ticket itself.
        boolean isTicket = m_ticketHelper.isTicket(m_secret, fullName);
        String name = isTicket ?
                        m_ticketHelper.getPrincipalName(m_secret, fullName):
                        fullName;
        String[] names = splitName(name);
        // Example: "sales/jdoe", with sales at index 2, goes to manager 2 as a copy named "jdoe";
        // "jdoe", with no slash, goes to the default user manager unchanged.
        int idx = getDomainId( names[DOMAIN], m_userDefault );
        
        if (idx == -1)
            throw new UamsNotFoundException("MultiManagerImpl: Destination domain " +
                                              "for user "+name+" does not exist");
        
        // The original object is passed only when its name is already what the manager expects: a
        // ticket for a TICKET_REQUIRED manager, or an unqualified name for the default. Otherwise
        // a renamed copy is sent, and the caller's object keeps its full name.
        if ((isTicket && m_managers[idx].getFlags(ManagerEntry.TICKET_REQUIRED)) ||
            (!isTicket && idx == m_userDefault)) {
            m_managers[idx].manager.addUser(null, user);
        }
        else {
            m_managers[idx].manager.addUser(null, (UamsUser)cloneAndSetName(user,names[NAME]));
        }
    }

    /**
     * Removes a user from the data store using supplied name
     *
     * @param session        session information
     * @param fullName       name of the user to be deleted
     *
     * @exception UamsException  UAMS original exception
     */
    public void removeUser( Object session, String fullName )
        throws UamsException 
    {
        boolean isTicket = m_ticketHelper.isTicket(m_secret, fullName);
        String[] names = splitName((isTicket ? m_ticketHelper.getPrincipalName(m_secret, fullName)
                                             : fullName));
        int idx = getDomainId(names[DOMAIN], m_userDefault);
        
        if (idx == -1)
            throw new UamsNotFoundException("MultiManagerImpl: Destination domain " +
                                              "for user "+fullName+" does not exist");
        
        // A TICKET_REQUIRED manager gets the ticket unchanged; every other case passes only the
        // part after the last slash.
        if (isTicket && m_managers[idx].getFlags(ManagerEntry.TICKET_REQUIRED))
            m_managers[idx].manager.removeUser(null, fullName);
        else m_managers[idx].manager.removeUser(null, names[NAME]);
    }

    /**
     * Removes User object from the data store
     *
     * @param session        session information
     * @param user             principal object describing user to be deleted
     *
     * @exception UamsException  UAMS original exception
     */
    public void removeUser( Object session, Principal user )
        throws UamsException 
    {
        removeUser( null, user.getName() );
    }

    /**
     * Gets an User object from the data store using supplied name.
     * The name can be either the principal name of the user or a
     * ticket.
     *
     * @param session        session information
     * @param fullName       name string of the user to be retrieved
     *
     * @return UamsUser           user object
     *
     * @exception UamsException  UAMS original exception
     */
    public UamsUser getUser( Object session, String fullName )
        throws UamsException 
    {
        boolean isTicket = m_ticketHelper.isTicket(m_secret, fullName);
        String name = (isTicket ?
                       m_ticketHelper.getPrincipalName(m_secret, fullName):
                       fullName);
        String[] names = splitName(name);
        int idx = getDomainId(names[DOMAIN], m_userDefault);
        
        if (idx == -1)
            throw new UamsNotFoundException("MultiManagerImpl: Destination domain " +
                                              "for user "+name+" does not exist");
        
        UamsUser user;
        if (isTicket && m_managers[idx].getFlags(ManagerEntry.TICKET_REQUIRED)) {
            user = m_managers[idx].manager.getUser(null, fullName);
        }
        else {
            user = m_managers[idx].manager.getUser(null, names[NAME]);
            // Users from a non-default domain are renamed back to the qualified name, so the
            // returned name routes to the same manager when passed back in.
            if (idx != m_userDefault) user.setName(name);
        }
        
        return user;
    }

    /**
     * Gets a user from the data store.  This operations simply 
     * calls the other getUser method (passing the name of the 
     * principal as the user ID
     *
     * @param session        session information
     * @param user           principal object holding the user ID
     *
     * @return UamsUser           user object
     *
     * @exception UamsException  UAMS original exception
     */
    public UamsUser getUser( Object session, Principal user )
        throws UamsException 
    {
        return getUser( null, user.getName() );
    }

    /**
     * Sets user information in the data store by overwriting previous 
     * data
     *
     * @param session        session information
     * @param user           new user object
     *
     * @exception UamsException  UAMS original exception
     */
    public void setUser( Object session, UamsUser user )
        throws UamsException 
    {
        String fullName = user.getName();
        boolean isTicket = m_ticketHelper.isTicket(m_secret, fullName);
        String[] names = splitName((isTicket
                                    ? m_ticketHelper.getPrincipalName(m_secret, fullName)
                                    : fullName));
        int idx = getDomainId(names[DOMAIN], m_userDefault);
        
        if (idx == -1)
            throw new UamsNotFoundException("MultiManagerImpl: Destination domain " +
                                              "for user "+fullName+" does not exist");
        
        if ((isTicket && m_managers[idx].getFlags(ManagerEntry.TICKET_REQUIRED)) ||
            (!isTicket && idx == m_userDefault))
            m_managers[idx].manager.setUser(null, user);
        else if (isTicket || idx != m_userDefault)
            m_managers[idx].manager.setUser( null, (UamsUser)cloneAndSetName(user, names[NAME]) );
    }

    /**
     * Gets users from the data store based on filtering criteria
     *
     * @param session        session information
     * @param filter         LDAP style filtering criteria
     * @param max            the maximal number of objects to be returned
     *
     * @return UamsEnumeration list of users fulfilling filter criteria
     *
     * @exception UamsException  UAMS original exception
     */
    public UamsEnumeration getUsers( Object session, String filter, long max )
        throws UamsException 
    {
        if (filter != null) {
            // Only the text before the first ')' is examined for a uams_domain term.
            int i = filter.indexOf(')');
            if (i >= 6) { // a leading uams_domain term needs at least six characters before the first ')'
                String domain = null;
                String temp = filter.substring(0, i);

                // Delimiters come back as tokens; whitespace tokens are dropped and '(' is kept,
                // so "( & (uams_domain = sales" becomes "(&(uams_domain=sales".
                StringTokenizer tok = new StringTokenizer( temp, " \t\n\r\f(", true );
                StringBuffer buf = new StringBuffer();
                while (tok.hasMoreElements()) {
                        String val = tok.nextToken();
                        if ( ! (val.equals(" ") || val.equals("\t") || val.equals("\n")
                                || val.equals("\r") || val.equals("\f")) )
                                buf.append( val );
                }

                String res = buf.toString();
                int k = -1;

                // k skips the opening "(" or "(&(", so pair starts at the attribute name.
                if (res.startsWith("(") && res.length() > 3) k = 1;
                if (res.startsWith("(&(") && res.length() > 5) k = 3;
                if (k > 0) {
                    int j = -1;

                    String pair = res.substring( k, res.length() );
                        j = pair.indexOf ('=');
                        String key = "";
                        String val = "";

                        if ( j > 0 && j < pair.length() ) {
                                key = pair.substring( 0, j );
                                val = pair.substring( j + 1, pair.length() );
                        }
                        if ( key.equals(UAMS_DOMAIN_KEY) ) domain = val;
                }

                int index = -1;
                if (domain != null) {
                    // Looked up with -1 as the default, so naming the default domain also gives
                    // -1, and the whole filter, domain term included, goes to the default manager
                    // below.
                    index = getDomainId(domain, -1);
                }

                // in case a valid domain name if found - remove it and push query
                // to the right manager
                if (index >= 0) {
                    String new_filter = null;
                    // Example: "(&(uams_domain=sales)(cn=j*))" has its first ')' at 20 and its
                    // last at 28, so the sales manager gets "(cn=j*)"; "(uams_domain=sales)" has
                    // both at 18, which leaves a null filter.
                    int t = filter.lastIndexOf(')');
                    if (t > i) {
                        new_filter = filter.substring(i+1, t);
                    }
                    return m_managers[index].manager.getUsers( session, new_filter, max );
                }
            }
        }

        // only if we got here use default
        if (m_userDefault != -1)
            return m_managers[m_userDefault].manager.getUsers( session, filter, max );
        else return new UamsSerializableEnumeration((new Vector()).elements());
    }

    // UAMS role methods
    /**
     * Adds a new role information to the data store.  Before role is
     * added we must make sure that the management component is identified 
     * properly.  This is done based on the name of the new role, and 
     * the role name is transformed to a realm relative name
     *
     * @param session        session information
     * @param role             new role information
     *
     * @exception UamsException  UAMS original exception
     */
    public void addRole( Object session, UamsRole role )
        throws UamsException 
    {
        // Roles take no tickets; routing uses only the domain part and the default role manager.
        String name = role.getName();
        String[] names = splitName(name);
        int idx = getDomainId(names[DOMAIN], m_roleDefault);
        
        if (idx == -1)
            throw new UamsNotFoundException("MultiManagerImpl: Destination domain " +
                                              "for role "+name+" does not exist");
        
        // The default role manager only ever gets unqualified names, so the role is passed as it
        // is; other managers get a copy named by the local part.
        if (idx == m_roleDefault)
            m_managers[idx].manager.addRole( null, role );
        else m_managers[idx].manager.addRole( null, (UamsRole)cloneAndSetName(role, names[NAME]) );
    }

    /**
     * Sets role information in the data store by overwriting previous
     * data
     *
     * @param session         session information
     * @param role            role information
     *
     * @exception UamsException  UAMS original exception
     */
    public void setRole( Object session, UamsRole role )
        throws UamsException 
    {
        String name = role.getName();
        String[] names = splitName(name);
        int idx = getDomainId(names[DOMAIN], m_roleDefault);

        if (idx == -1)
            throw new UamsNotFoundException("MultiManagerImpl: Destination domain " +
                                              "for role "+name+" does not exist");
        
        if (idx == m_roleDefault)
            m_managers[idx].manager.setRole(null, role);
        else m_managers[idx].manager.setRole(null, (UamsRole)cloneAndSetName(role, names[NAME]));
    }

    /**
     * Removes role information from the data store using supplied
     * principal information
     *
     * @param session        session information
     * @param role             principal object
     *
     * @exception UamsException  UAMS original exception
     */
    public void removeRole( Object session, Principal role )
        throws UamsException 
    {
        removeRole( null, role.getName() );
    }

    /**
     * Removes the role information from the data store
     *
     * @param session        ignored value
     * @param name             name of role to be removed
     *
     * @exception UamsException  UAMS original exception
     */
    public void removeRole( Object session, String name )
        throws UamsException 
    {
        String[] names = splitName(name);
        int idx = getDomainId(names[DOMAIN], m_roleDefault);
        
        if (idx == -1)
            throw new UamsNotFoundException("MultiManagerImpl: Destination domain " +
                                              "for role "+name+" does not exist");
        
        // A name routed to the default has no slash, so it equals names[NAME].
        if (idx == m_roleDefault)
            m_managers[idx].manager.removeRole(null, name);
        else m_managers[idx].manager.removeRole(null, names[NAME]);
    }

    /**
     * Retrieves role information from the data store based on name
     * of the role
     *
     * @param session        session information
     * @param name             role name
     *
     * @return UamsRole           role object
     *
     * @exception UamsException  UAMS original exception
     */
    public UamsRole getRole( Object session, String name )
        throws UamsException 
    {
        String[] names = splitName(name);
        int idx = getDomainId(names[DOMAIN], m_roleDefault);
        
        if (idx == -1)
            throw new UamsNotFoundException("MultiManagerImpl: Destination domain " +
                                              "for role "+name+" does not exist");
        
        UamsRole r;
        if (idx == m_roleDefault) {
            r = m_managers[idx].manager.getRole(null,name);
        }
        else {
            r = m_managers[idx].manager.getRole(null,names[NAME]);
            // The role returned by the child is renamed in place to the qualified name the caller
            // gave.
            r.setName(name);
            // no need to add domain information here
        }
        return r;
    }

    /**
     * Retrieve role information from data store using supplied principal
     *
     * @param session        session information
     * @param role             principal object value
     *
     * @return UamsRole           role object
     *
     * @exception UamsException  UAMS original exception
     */
    public UamsRole getRole( Object session, Principal role )
        throws UamsException 
    {
        return getRole( null, role.getName() );
    }

    /**
     * Retrieve roles satisfying filter criteria from the manager of the
     * domain named in the filter, or from the default role manager
     *
     * @param session        session information
     * @param filter         LDAP style filtering string
     * @param max            maximal number of objects to be returned
     *
     * @return UamsEnumeration enumeration of roles satisfying filter
     *
     * @exception UamsException  UAMS original exception
     */
    public UamsEnumeration getRoles( Object session, String filter, long max )
        throws UamsException 
    {
        // Same filter parsing and routing as getUsers, with the default role manager as the
        // fallback.
        if (filter != null) {
            int i = filter.indexOf(')');
            if (i >= 6) { // a leading uams_domain term needs at least six characters before the first ')'
                String domain = null;
                String temp = filter.substring(0, i);

                StringTokenizer tok = new StringTokenizer( temp, " \t\n\r\f(", true );
                StringBuffer buf = new StringBuffer();
                while (tok.hasMoreElements()) {
                        String val = tok.nextToken();
                        if ( ! (val.equals(" ") || val.equals("\t") || val.equals("\n")
                                || val.equals("\r") || val.equals("\f")) )
                                buf.append( val );
                }

                String res = buf.toString();
                int k = -1;

                if (res.startsWith("(") && res.length() > 3) k = 1;
                if (res.startsWith("(&(") && res.length() > 5) k = 3;
                if (k > 0) {
                    int j = -1;

                    String pair = res.substring( k, res.length() );
                        j = pair.indexOf ('=');
                        String key = "";
                        String val = "";

                        if ( j > 0 && j < pair.length() ) {
                                key = pair.substring( 0, j );
                                val = pair.substring( j + 1, pair.length() );
                        }
                        if ( key.equals(UAMS_DOMAIN_KEY) ) domain = val;
                }

                int index = -1;
                if (domain != null) {
                    index = getDomainId(domain, -1);
                }

                // in case a valid domain name if found - remove it and push query
                // to the right manager
                if (index >= 0) {
                    String new_filter = null;
                    int t = filter.lastIndexOf(')');
                    if (t > i) {
                        new_filter = filter.substring(i+1, t);
                    }
                    return m_managers[index].manager.getRoles( session, new_filter, max );
                }
            }
        }

        // only if we got here use default
        if (m_roleDefault != -1)
            return m_managers[m_roleDefault].manager.getRoles( session, filter, max );
        else return new UamsSerializableEnumeration((new Vector()).elements());
    }

    /**
     * This method returns the index associted with a given domain
     * 
     * @param domainName     the name of the domain (or namespace)
     * @param def            default index
     *
     * @return the domain index, def for a null name, or -1 if the domain
     *         is not found or is the default one
     */

    private final int getDomainId(String domainName, int def) 
        throws UamsException
    {
        // A name with no domain part maps to the caller's default index.
        if (domainName == null)
            return def;
        
        int i=0;
        while (i < m_managers.length) {
            if (domainName.equals(m_managers[i].name)) {
                // A match on the default index becomes -1, so the default domain is reached only
                // through unqualified names; "dom/x", where dom is the default, is reported as not
                // found.
                if (def != i) return i;
                else break;
            }
            i++;
        }
        return -1;
    }

    /**
     * This method creates a copy of the object and assigns the 
     * new name  as the realm relative name
     *
     * @param obj              original object to be cloned
     * @param name             new name to be assigned
     *
     * @return UamsObject clone with new name in it
     *
     * @exception UamsOperationException  in case the object cannot be cloned
     */
    private final UamsObject cloneAndSetName( UamsObject obj, String name )
        throws UamsOperationException
    {
        UamsObject o;
        try {
            // The copy is renamed, never the caller's object.
            o = (UamsObject)obj.clone();
        } catch (CloneNotSupportedException e) {
            throw new UamsOperationException( "Object does not support clone" );
        }
        o.setName(name);
        return o;
    }

    /**
     * Splits at the last slash, so "a/b/c" gives domain "a/b" and name "c"; with no slash the
     * domain is null. A null name throws NullPointerException.
     */
    private final String[] splitName(String name) 
    {
        String[] r = new String[2];
        int idx = name.lastIndexOf('/');
        
        if (idx != -1) {
            r[DOMAIN] = name.substring(0, idx);
            r[NAME]   = name.substring(idx+1);
        }
        else {
            r[DOMAIN] = null;
            r[NAME]   = name;
        }
        return r;
    }
    
    /**
     * One configured child: its domain name, its manager and its flag bits.
     */
    protected static class ManagerEntry
    {
        static final char TICKET_REQUIRED_CHAR = 'T';
        
        static final int TICKET_REQUIRED = 0x1;
        
        
        UamsManager manager = null;
        String                name = null;
        int status = 0;

        final void setFlags(String str) 
        {
            if (str.indexOf(TICKET_REQUIRED_CHAR) != -1)
                status |= TICKET_REQUIRED;
        }
        
        final boolean getFlags(int flags) 
        {
            // True only when every requested bit is set: with status 0x1, getFlags(0x1) computes 1
            // & ~1 = 0, which is true; with status 0 it computes 1 & ~0 = 1, which is false.
            return (flags & (~status)) == 0;
        }
    }
}
