package mellano.uamsimpl.server.sum.authentication.sec21;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uamsimpl.server.authentication.templates.AuthSchemeImpl;
import mellano.uamsimpl.server.sum.storage.SumCredential;
import mellano.uamsimpl.server.sum.storage.sec21.SumManagerImpl;
import mellano.uamsimpl.server.sum.storage.ticket.SumTicketHelperImpl;
import mellano.uamsimpl.server.sum.storage.ticket.SumTicketInfo;

import java.util.Hashtable;

/**
 * Issues SUM tickets. A ticket holds the user name, an absolute expiry time, optionally the
 * credential string, and the environment requested through inData. It is wrapped by the ticket
 * helper with m_secret.
 */
public class SumAuthImpl extends AuthSchemeImpl 
{    
  /** A name of the Uams property that stores a ticket expiration period 
      in seconds. 0 - means that ticket never expire. */
  public static final String PN_TICKET_EXPIRATION = "authentication.ticket.expiration";
  /** The value of the ticket's expiration property by default ( 1 day ). */
  protected static int DEFAULT_TICKET_EXPIRATION  = 86400;

  /** The value of the ticket's expiration property in milliseconds. 0 - means that
    ticket never expire. */
  protected long ticketExpiration = UamsSystem.getPropertyInt( PN_TICKET_EXPIRATION, DEFAULT_TICKET_EXPIRATION );
  /** A name of the Uams property that determines whether the user's credentials are included in the Tickets */
  public static final String PN_SUM_TICKET_INCLUDE_CRED = "sum.ticket.include.cred";
  /** A name of the map entry used to store an environment name inside the input/output
    DATA Hashtable */
  public static final String ENVIRONMENT_INFO_ENTRY_KEY = "environment";
  public static final String ROLE_INFO_ENTRY_KEY = "role";   

  /**
   * ticketExpiration is read in seconds during field initialisation, which runs before this body.
   * For example, the default 86400 s becomes 86400000 ms. A value of 0 stays 0, meaning the ticket
   * never expires.
   */
  public SumAuthImpl() throws UamsException
  {
    super();
    // Convert the expiration time to milliseconds
    if ( ticketExpiration != 0 )
      ticketExpiration *= 1000;
    // Instantiate the necessary object.
    m_helper      = SumTicketHelperImpl.getInstance();
    // m_writeManager refers to the same instance, so reads and writes go through one
    // SumManagerImpl.
    m_manager     = new SumManagerImpl();
    m_writeManager = m_manager;    
  }

  /**   
   * Construct and return a <code>UamsAuthenticationContext</code> object.
   */
  protected UamsAuthenticationContext getAuthenticationContext()               
  {
    return new SumAuthContextImpl();
  }

  /**   
   * Build and return a Ticket string using the provided parameters.
   */
  protected String getTicketString( UamsAuthenticationContext ctx,
                                    String name, UamsCredential cred, String targetName,
                                    long requestedFlags, long requestedTime, Object inData )
  {
    // Any failure while building or wrapping the ticket returns null instead of throwing. This
    // includes a credential that is neither UamsPasswordCredential nor SumCredential when
    // credentials are included.
    try
    {      
      // Get the user's credentials.
      String credStr = null;
      // Include user's credentials into the ticket ONLY in case it is
      // requested by a Uams property.
      if ( UamsSystem.getPropertyBoolean( PN_SUM_TICKET_INCLUDE_CRED, false ) )
      {
        // Assume here that in could be EITHER the UamsPasswordCredential
        // OR the SumCredential type.
        if ( cred instanceof UamsPasswordCredential )
          credStr = ((UamsPasswordCredential)cred).getPassword();
        else  
          credStr = ((SumCredential)cred).getCredentialString();
      }  
      // Get the requested environment name.
      String environment = null;
      String role        = null;      
      // If inData is null or is not a Hashtable, environment stays null.
      if ( inData instanceof Hashtable )
      {
      	Hashtable table = (Hashtable) inData;
      	// Get environment
        environment = (String)table.get(ENVIRONMENT_INFO_ENTRY_KEY);
      }
      // Create the Ticket object.
      SumTicketInfo ti = new SumTicketInfo( name,
                   ticketExpiration == 0 ? 0 : System.currentTimeMillis() + ticketExpiration,// expire time - milliseconds
                   credStr,                                            // user's credential
                   environment,         //         environment
                   role );         // security role id
      // Wrap the ticket info into an encrypted string.
      return m_helper.wrap( m_secret, ti.toByteArray() );
    }
    catch( Exception e )
    {
      System.out.println("Couldn't create authentication ticket: " + e);
      e.printStackTrace();
      return null;
    }
  }

  /**   
   * Set the <code>SumAuthContextImpl</code> object properties using the passed
   * parameters.
   */
  protected void setAuthenticationContext( UamsAuthenticationContext ctx,
                         int status, long userStatus,
                         String ticket, Object outData )
  {
    // ctx must be a SumAuthContextImpl, as built by getAuthenticationContext. Any other type
    // throws ClassCastException.
    SumAuthContextImpl context = (SumAuthContextImpl)ctx;
    context.m_status     = status;
    context.m_userStatus = userStatus;
    context.m_ticket     = ticket;
    context.m_data       = outData;
  }

  /**   
   * Return the UamsUser properties.
   */
  protected UamsProperties getProfileProperties(UamsUser user)
  {
    return user.getProperties();
  }
  
}
