package mellano.uamsimpl.server.obj.storage.multi;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsDuplicationException;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.utils.UamsSerializableEnumeration;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* UAMS Multiple Storage Manager.
* Composite manager which routes requests to multiple object storage managers.
* All configuration is provided from external source. <br>
* Configuration properties format: <br>
* multi.manager.services = list of sub-modules to route requests to. <br>
* Each element in the list consists of two colon separated parts. <br>
* First part - domain part of the managed objects object names (a subtree). <br>
* Second part - the service ID of actual UAMS storage service which
* stores objects for this domain. <br>

* Configuration property:
*    <ul>
*    <li><b>multi.manager.services</b> : element1 element2 ...
*    <li><b>ticket.helper.service</b> : ID of UAMS ticket helper service
*    <li><b>multi.manager.default</b> : domain name used for objects without a domain part
*    </ul>
*
* Elementi format: 
* 
*   <b>domain_name:real_service_id:[flags]</b>
*     <br>domain_name is UAMS Object domain
*     <br>real_service_id is service id of object storage module
*            that stores such objects
*     <br>flags is list of characters defining processing, separated
*             and optional extended parameters to the service. <br>
             
*             Extended parameters supported:
*             <br><b> T - trusted - pass the ticket itself to the peer domain</b>
*
*/



public class MultiManagerModule
    extends UamsAbstractModule
{
    /***************************************************************************/
    /*                             CONSTANTS
    /***************************************************************************/


    /**
     * Configuration property name for subordinated storage manager list.
     */
    protected static final String PN_MANAGER_CLASSES = "multi.manager.services";

    /**
     * Configuration property name for default domain
     */
    protected static final String PN_OBJECT_DEFAULT_MANAGER =
        "multi.manager.default";

   /**
     * Configuration property name for trusted domain communication.
     */
    protected static final String PN_TICKET_HELPER = "ticket.helper.service";

    /**
     * Filter key selecting the UAMS domain in object queries.
     */
    public static final String UAMS_DOMAIN_KEY = "uams_domain";

    /**
     * No default manager marker, and index constants for the parts
     * of a split object name.
     */
    protected static final int DEFAULT_OBJECT_DEFAULT_MANAGER = -1;
    /**
     * Indexes into the two-element array returned by splitName.
     */
    protected static final int DOMAIN = 0;
    protected static final int NAME = 1;
    
    
    
    
    
    /***************************************************************************/
    /*                             INTERNAL CLASSES                                */
    /***************************************************************************/

    /**
     * Internal class for sub-manager information
     */
    protected static class ManagerEntry
    {
        /**
         * Manager object.
         */
        UamsObjectManager manager;
        
        /**
         * Domain which manager represents.
         */
        String name;
        
        /**
         * Flags controling ticket handling in multi-manager.
         * Flag is TICKET_REQUIRED when manager is acting in trusted
         * model and needs tickets.
         */
        int status;

        static final int        TICKET_REQUIRED = 0x01;
        static final char       TICKET_REQUIRED_CHAR = 'T';
        
        ManagerEntry()
        {
            manager = null;
            name = null;
            status = 0x0;
        }
    
        
        final void setFlags( String spec )
        {
            // Other characters in the flag token are ignored.
            if ( spec.indexOf( TICKET_REQUIRED_CHAR ) != -1 )
                status |= TICKET_REQUIRED;
        }
        
        final boolean getFlags( int flags )
        {
            // True only when every bit in flags is also set in status. With status 0x01,
            // getFlags(TICKET_REQUIRED) gives (0x01 & ~0x01) == 0, so true; with status 0 it gives
            // 0x01, so false. A flags value of 0 is always true.
            return ( flags & ~status ) == 0;
        }
    }

    
    
    /***************************************************************************/
    /*                             DATA MEMBERS                                */
    /***************************************************************************/

    

    /**
     * Reference to ticket helper.
     */
    protected UamsTicketHelper m_ticketHelper = null;


    /***************************************************************************/
    /**
     * Internal service secret
     */
    protected Object       m_secret = null; 

    /**
     * Objects default position
     */
    protected int m_objectDefault = DEFAULT_OBJECT_DEFAULT_MANAGER;
    
    /**
     * Sub-manager entries
     */
    ManagerEntry [] m_managers;


    /***************************************************************************/
    /**
     * Service implementation
     */
    protected MultiManagerService m_service = null;


    /***************************************************************************/
    /*                             PUBLIC METHODS                                  */
    /***************************************************************************/

    /**
     * Returns default description
     * @return UamsModuleDescriptor - configuration parameter names for UAMS Module.
     */
    public UamsModuleDescriptor introduce()
    {
        return null;
    }
    
    /**
     * Initializes UAMS object manager.
     *
     *@param ctx UamsModuleManagmentContext - parent's context
     *@param props UamsConfigProperties - configuration parameters
     */
    public void init( UamsModuleManagmentContext ctx, UamsConfigProperties props )
        throws UamsOperationException
    {
        String [] srv_names;
        srv_names = props.getStringArray( PN_MANAGER_CLASSES, null );
        if ( srv_names == null )
            throw new UamsConfigurationException( "Could not find a sub-manager list." );

        // The position of an entry in this array is the domain id used by getDomainId and stored
        // in m_objectDefault.
        m_managers = new ManagerEntry[srv_names.length];

        // Required even when no domain has the T flag, because every operation asks the helper
        // whether a name is a ticket.
        m_ticketHelper = (UamsTicketHelper)ctx.lookup( props.getString( PN_TICKET_HELPER, null ) );
        if ( m_ticketHelper == null )
            throw new UamsConfigurationException( "Could not find a ticket helper object." );

        for ( int i = 0; i < srv_names.length; i++ )
        {
            try {
                // Each element is domain:service[:flags]. Empty segments between colons are
                // skipped, and a missing service part ends in NoSuchElementException, reported as
                // a format error.
                StringTokenizer tok = new StringTokenizer( srv_names[i], ":", false );
                m_managers[i] = new ManagerEntry();

                m_managers[i].name = tok.nextToken().trim();

                // Domain names must be unique, since routing takes the first entry whose name
                // matches.
                for ( int j = 0; j < i; j++ )
                    if ( m_managers[i].name.equals( m_managers[j].name ) )
                    {
                        throw new UamsConfigurationException( "Duplicated domain name " +
                                                              m_managers[i].name );
                    }

                String classname = tok.nextToken().trim();
                try
                {
                    m_managers[i].manager =
                        (UamsObjectManager)ctx.lookup( classname );
                }
                catch ( Exception e )
                {
                    // Also covers a ClassCastException when the looked-up service is not a
                    // UamsObjectManager.
                    throw new UamsConfigurationException( UamsException.getNestedMessage(
                                                          "Failed to obtain manager " +
                                                          classname, e ) );
                }

                // Flags are optional, and only the presence of 'T' anywhere in the token matters.
                if ( tok.hasMoreTokens() )
                    m_managers[i].setFlags( tok.nextToken().trim() );
            }
            catch ( NoSuchElementException e )
            {
                throw new UamsConfigurationException( UamsException.getNestedMessage(
                                                      "Argument format error", e ) );
            }
        }
        
        // The service must exist before the default domain can be resolved through its
        // getDomainId. An unknown default name leaves m_objectDefault at -1, meaning no default.
        m_service = new MultiManagerService();
        
        String defObjectDomainName =
            props.getString( PN_OBJECT_DEFAULT_MANAGER, null );
        if ( defObjectDomainName != null )
            m_objectDefault = m_service.getDomainId( defObjectDomainName.trim(),
                                                     DEFAULT_OBJECT_DEFAULT_MANAGER );
    }

    /**
     * Terminate UAMS module. Unregister all resources used by the module.
     */
    public void terminate()
    {
        m_service = null;
        m_ticketHelper = null;
        m_managers = null;
        // Resets to the no-default marker so a later init starts from the same state as a fresh
        // module.
        m_objectDefault = DEFAULT_OBJECT_DEFAULT_MANAGER;
    }

    /**
     * Gets the UAMS Object manager implementation
     *
     * 
     *@return UamsObjectManager
     */
    public UamsService getService()
    {
        return m_service;
    }


    /***************************************************************************/
    /*                             INTERNAL CLASSES                                */
    /***************************************************************************/

    /**
    * UamsObjectManager implementation
    */
    protected class MultiManagerService
        implements UamsObjectManager
    {
        /**
        * Adds a new UamsObject.
        *
        * @param session Security session.
        * @param obj UamsObject which is added.
        */
        public void addObject( Object session, UamsObject obj )
            throws UamsDuplicationException, UamsVerificationException,
                   UamsNotActiveException, UamsException
        {
            activeCheck();
            
            String fullName = obj.getName();
            // Ticket detection is done per call, and a ticket is routed by its principal name, not
            // by the ticket string.
            boolean isTicket = m_ticketHelper.isTicket( m_secret, fullName );
            String name =
                isTicket ? m_ticketHelper.getPrincipalName( m_secret, fullName ) :
                           fullName;
            String [] names =  splitName( name );        

            // Names without '/' have a null domain and resolve to the default manager. If no
            // default is configured, that gives -1 and the request fails with
            // UamsNotFoundException.
            int idx = getDomainId( names[DOMAIN], m_objectDefault );
            if ( idx == -1 )
                throw new UamsNotFoundException( "MultiManagerModule: Destination " +
                                                 "domain for object " + name +
                                                 " does not exist" );

            // A ticket bound for a trusted domain goes through unchanged, ticket name included. A
            // plain name routed to the default manager has no '/' part, so its full name is
            // already the short name and no clone is needed. Every other case stores a clone under
            // the short name, so the caller's object keeps its full name.
            if ( ( isTicket && m_managers[idx].getFlags( ManagerEntry.TICKET_REQUIRED ) )||
                 ( !isTicket && idx == m_objectDefault ) )
                m_managers[idx].manager.addObject( session, obj );
             else
                m_managers[idx].manager.addObject(
                    session, cloneAndSetName( obj, names[NAME] ) );
        }

        /**
        * Removes UamsObject from the storage.
        *
        * @param session Security session.
        * @param name UamsObject's name.
        */
        public void removeObject( Object session, String name )
                      throws UamsNotFoundException, UamsNotActiveException,
                             UamsException
        {
            activeCheck();
            boolean isTicket = m_ticketHelper.isTicket( m_secret, name );
            String [] names =  splitName( isTicket ?
               m_ticketHelper.getPrincipalName( m_secret, name ) : name );

            int idx = getDomainId( names[DOMAIN], m_objectDefault );
            if ( idx == -1 )
                throw new UamsNotFoundException( "MultiManagerModule: Destination " +
                                                 "domain for object " + name +
                                                 " does not exist" );

            // A trusted domain receives the ticket string itself; all other domains receive only
            // the part after the last '/'.
            if ( isTicket && m_managers[idx].getFlags( ManagerEntry.TICKET_REQUIRED ) )
                m_managers[idx].manager.removeObject( session, name );
            else
                m_managers[idx].manager.removeObject( session, names[NAME] );
        }

        /**
        * Retrieves the UamsObject
        *
        * @param session Security session
        * @param name Name of an UamsObject
        *@return UamsObject - existing object
        */
        public UamsObject getObject( Object session, String name )
                   throws UamsNotFoundException, UamsNotActiveException,
                          UamsException
        {
            activeCheck();

            UamsObject o;
            boolean isTicket = m_ticketHelper.isTicket( m_secret, name );
            String objName = isTicket ? m_ticketHelper.getPrincipalName( m_secret, name ) : name;
            String [] names =  splitName( objName );
            int idx = getDomainId( names[DOMAIN], m_objectDefault );
            if ( idx == -1 )
                throw new UamsNotFoundException( "MultiManagerModule: Destination " +
                                                 "domain for object " + objName +
                                                 " does not exist" );

            if ( isTicket && m_managers[idx].getFlags( ManagerEntry.TICKET_REQUIRED ) )
                o = m_managers[idx].manager.getObject( session, name );
            else
            {
                o = m_managers[idx].manager.getObject( session, names[NAME] );
                // Puts the domain prefix back on the returned object. For "sales/bob" the
                // sub-manager is asked for "bob" and the result is renamed "sales/bob". A
                // default-domain name has no '/', so it is already correct.
                if ( idx != m_objectDefault ) o.setName( objName );
            }

            return o;
        }

        /**
        * Changes an UamsObject.
        *
        * @param session Security session.
        * @param obj UamsObject to change.
        */
        public void setObject( Object session, UamsObject obj )
                   throws UamsNotFoundException, UamsVerificationException,
                          UamsNotActiveException, UamsException 
        {
            activeCheck();
            String name = obj.getName();
            boolean isTicket = m_ticketHelper.isTicket( m_secret, name );
            String [] names =  splitName( isTicket ?
                    m_ticketHelper.getPrincipalName( m_secret, name ) : name );

            int idx = getDomainId( names[DOMAIN], m_objectDefault );
            if ( idx == -1 )
                throw new UamsNotFoundException( "MultiManagerModule: Destination " +
                                                 "domain for object " + name +
                                                 " does not exist" );


            if ( ( isTicket && m_managers[idx].getFlags( ManagerEntry.TICKET_REQUIRED ) )||
                 ( !isTicket && idx == m_objectDefault ) )
                m_managers[idx].manager.setObject( session, obj );
            else if ( isTicket || idx != m_objectDefault )
                m_managers[idx].manager.setObject( 
                        session, cloneAndSetName( obj, names[NAME] ) );

        }

        /**
        * Retrieves the list of UamsObjects which confirms to a filter.
        *
        * @param session Security session.
        *@param filter LDAP-format filter.
        *@param size maximal size of returned enumeration list.
        *@return UamsEnumeration - enumeration of objects.
        */
        public UamsEnumeration getObjects( Object session,
                                           String filter,
                                           long size )
               throws UamsNotActiveException, UamsException
        {
            activeCheck();
            // Only the first term, up to the first ')', is checked for a uams_domain key. For
            // "(&(uams_domain=sales)(cn=x))" the text before ')' is "(&(uams_domain=sales)", so
            // the key is uams_domain, the value is "sales", and the "sales" manager gets "(cn=x)".
            int index = -1;
            if ( filter != null ) {
            int i = filter.indexOf(')');
            if ( i >= 6 ) {
                String domain = null;
                String temp = filter.substring( 0, i );
                // The delimiters are returned as tokens, so '(' is kept in res while the
                // whitespace tokens are dropped. res then still starts with "(" or "(&(".
                StringTokenizer tok = new StringTokenizer( temp, " \t\n\r\f(", true );
                StringBuffer buf = new StringBuffer();
                while ( tok.hasMoreElements() )
                {
                    String val = tok.nextToken();
                    if ( val.equals(" ") ) continue;
                    if ( val.equals("\t") ) continue;
                    if ( val.equals("\n") ) continue;
                    if ( val.equals("\r") ) continue;
                    if ( val.equals("\f") ) continue;
                    buf.append( val );
                }
                String res = buf.toString();

                int        k = -1;
                if ( res.startsWith("(" ) && res.length() > 3 )
                    k = 1;
                // This is checked after the plain "(" case and overrides it. With k = 1, an "(&("
                // filter would yield the key "&(uams_domain" and never match.
                if ( res.startsWith("(&(" ) && res.length() > 5 )
                    k = 3;

                if ( k > 0 ) {
                    int j = -1;
                    String pair = res.substring(k, res.length() );
                    j = pair.indexOf('=');
                    String key="";
                    String val="";

                    if ( j > 0 && j < pair.length() ) {
                        key = pair.substring( 0, j );
                        val =
                           pair.substring(j + 1, pair.length() );
                    }
                    if ( key.equals( UAMS_DOMAIN_KEY ) )
                    {
                        domain = val;
                    }
                }

                if ( domain != null ) {
                    // A default of -1 lets any configured domain match. An unknown domain leaves
                    // index at -1, and the whole filter falls through to the default manager.
                    index = getDomainId( domain, -1 );
                }

                if ( index >= 0 )
                {
                    String new_filter = null;
                    int t = filter.lastIndexOf(')');
                    // When the domain term is the only term, as in "(uams_domain=sales)", t equals
                    // i and the sub-manager receives a null filter.
                    if ( t > i ) {
                        new_filter = filter.substring( i + 1, t );
                    }
                    
                    return m_managers[index].manager.getObjects( session, new_filter, size );
                }
            }
            }
                
            // With no default domain configured, an unrouted query returns an empty enumeration
            // rather than failing.
            if ( m_objectDefault != DEFAULT_OBJECT_DEFAULT_MANAGER )
                return m_managers[m_objectDefault].manager.
                            getObjects( session, filter, size );
            else
                return new UamsSerializableEnumeration( new Vector().elements() );
        }


        /**
        * Retrieves the list of UamsObjectNames which confirms to a filter.
        *
        * @param session Security session.
        *@param filter LDAP-format filter.
        *@param size maximal size of returned enumeration list.
        *@return UamsEnumeration - enumeration of objects.
        */
        public UamsEnumeration getNames( Object session, String filter,
                                         long size )
               throws UamsNotActiveException, UamsException
        {
            activeCheck();
            int index = -1;
            if ( filter != null ) {
            // Same domain extraction and routing as getObjects, applied to names.
            int i = filter.indexOf(')');
            if ( i >= 6 ) {
                String domain = null;
                String temp = filter.substring( 0, i );
                StringTokenizer tok = new StringTokenizer( temp, " \t\n\r\f(", true );
                StringBuffer buf = new StringBuffer();
                while ( tok.hasMoreElements() )
                {
                    String val = tok.nextToken();
                    if ( val.equals(" ") ) continue;
                    if ( val.equals("\t") ) continue;
                    if ( val.equals("\n") ) continue;
                    if ( val.equals("\r") ) continue;
                    if ( val.equals("\f") ) continue;
                    buf.append( val );
                }
                String res = buf.toString();

                int        k = -1;
                if ( res.startsWith("(" ) && res.length() > 3 )
                    k = 1;
                if ( res.startsWith("(&(" ) && res.length() > 5 )
                    k = 3;
                
                if ( k > 0 ) {
                    int j = -1;
                    String pair = res.substring(k, res.length() );
                    j = pair.indexOf('=');
                    String key="";
                    String val="";

                    if ( j > 0 && j < pair.length() ) {
                        key = pair.substring( 0, j );
                        val =
                           pair.substring(j + 1, pair.length() );
                    }
                    if ( key.equals( UAMS_DOMAIN_KEY ) )
                    {
                        domain = val;
                    }
                }

                if ( domain != null ) {
                    index = getDomainId( domain, -1 );
                }

                if ( index >= 0 )
                {
                    String new_filter = null;
                    int t = filter.lastIndexOf(')');
                    if ( t > i ) {
                        new_filter = filter.substring( i + 1, t );
                    }
                    return m_managers[index].manager.getNames( session, new_filter, size );
                }
            }
            }

            
            if ( m_objectDefault != DEFAULT_OBJECT_DEFAULT_MANAGER )
                return m_managers[m_objectDefault].manager.
                    getNames( session, filter, size );
            else
                return new UamsSerializableEnumeration( new Vector().elements() );
              
        }


        /***************************************************************************/
        /*                            Internal methods                             */
        /***************************************************************************/

        
        /**
        * Get ID for the domain name. Returns def for a null name and -1
        * when the name is unknown or resolves to def itself.
        */
        private final int getDomainId( String domainName, int def )
        {
            // Names with no domain part take the caller's default, which may itself be -1.
            if ( domainName == null )
                return def;
            
            for ( int i = 0; i < m_managers.length; i++ )
            { 
                if ( !domainName.equals( m_managers[i].name ) )
                    continue;
                
                if ( def != i )
                    return i;
                
                break;
            }
            
            return -1;
        }
    
        private final UamsObject cloneAndSetName( UamsObject obj, String name )
            throws UamsOperationException
        {
            UamsObject o;
            try {
                // The clone keeps the caller's object unchanged when the stored name is shortened.
                o = (UamsObject)obj.clone();
            }
            catch ( CloneNotSupportedException e )
            {
                throw new UamsOperationException( UamsException.getNestedMessage(
                                                  "Object does not support clone", e ) );
            }
            o.setName( name );
            return o;
        }


        /**
        * Splits an object name at the last '/' into domain and name parts.
        */
        private final String [] splitName( String name )
        {
            String [] r = new String[2];

            // Splits at the last '/', so "a/b/c" gives domain "a/b" and name "c". A name without
            // '/' gets a null domain, which getDomainId maps to its default.
            int idx = name.lastIndexOf( '/' );
            if ( idx != -1 )
            {
                r[DOMAIN] = name.substring( 0, idx );
                r[NAME] = name.substring( idx + 1 );
            }
            else
            {
                r[DOMAIN] = null;
                r[NAME] = name;
            }
            
            return r;
        }

    }
}
