/*
 * Authenticates users through the base credential scheme and issues tickets carrying the user name
 * and an expiration time. init takes the lifetime from the system property in seconds, converts it
 * to milliseconds and installs the ticket helper. getTicketString wraps a CredTicketInfo with the
 * scheme secret. authenticate calls the base scheme, then reports a success or failure log event
 * based on the resulting status.
 */
package mellano.uamsimpl.server.authentication.cred;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uamsimpl.server.authentication.templates.AuthSchemeImpl;
import mellano.uamsimpl.shared.log.LogEvents;

/**
* Credential based authentication scheme.
* 
* @uams.default authentication.ticket.expiration 86400
* 24*3600 - 24 hours lifetime will be used as default if not set explicitly 
*           (in seconds)
*/
public class   CredAuthImpl extends AuthSchemeImpl {
    public static final String PN_TICKET_EXPIRATION    =  "authentication.ticket.expiration";
    protected static int DEFAULT_TICKET_EXPIRATION = 24*3600;
    /**
     * Lifetime in milliseconds; 0 is kept as 0, and tickets then carry an expiration of 0.
     */
    protected long ticketExpiration;
    
    /**
     * The cast requires the bundle with this name to be a LogEvents instance.
     */
    protected LogEvents m_bundle = (LogEvents)
        UamsLogEventBundle.getBundle("mellano.uamsimpl.shared.log.LogEvents");
                                                                           
    public CredAuthImpl() throws UamsException {
        super();      
    }
    protected void init()throws UamsException {
        super.init();
            // With no property set, 86400 seconds becomes 86,400,000 milliseconds, so a ticket
            // issued at time T carries T+86,400,000.
            ticketExpiration = UamsSystem.getPropertyInt(PN_TICKET_EXPIRATION,DEFAULT_TICKET_EXPIRATION);
        if(ticketExpiration !=0)
            ticketExpiration*=1000; // convert seconds to mills
        m_helper  = new CredTicketHelperImpl();
    }      

    
    protected UamsAuthenticationContext getAuthenticationContext() {
        return new CredAuthContextImpl();
    }
    
    /**
     * Expiration is absolute: now plus the lifetime, or 0 when the lifetime is 0. Any failure
     * while wrapping is printed and yields a null ticket.
     */
    protected synchronized String getTicketString(UamsAuthenticationContext ctx, 
                        String name, UamsCredential cred,
                        String target_name,  long req_flags, long req_time, 
                        Object in_data) {
           String ticket=null;
           try {
              
              CredTicketInfo ti = new CredTicketInfo(name,
                       ticketExpiration==0?0:System.currentTimeMillis()+ticketExpiration);
              ticket = m_helper.wrap( m_secret, ti.toByteArray());
              return ticket;
           } catch(Exception e) {
              System.out.println("Couldn't create authentication ticket: " + e);
              e.printStackTrace();
              return null;
           }           
    }           
    
    protected void setAuthenticationContext(UamsAuthenticationContext ctx, 
                    int status,long userStatus,
                    String ticket,Object out_data) {
        // The cast requires a context created by getAuthenticationContext.
        CredAuthContextImpl context = (CredAuthContextImpl)ctx;                    
        context.m_status = status;
        context.m_userStatus = userStatus;
        context.m_ticket = ticket;
        context.m_data = out_data;
    }    
    
    /**
     * Profiles carry no properties in this scheme.
     */
    protected UamsProperties getProfileProperties(UamsUser user){
        return new UamsProperties();
    }
    
   /**
    * Authenticates through the base scheme and reports a success or
    * failure log event for the given user name.
    *
    * @return UamsAuthenticationContext - context of authenticated user 
    */
   public  UamsAuthenticationContext authenticate(UamsAuthenticationContext ctx, 
                        String name, UamsCredential cred,
                        String target_name,  long req_flags, long req_time, 
                        Object in_data) {
                        UamsAuthenticationContext context = 
                        super.authenticate(ctx, name, cred,
                        target_name,  req_flags, req_time, 
                        in_data);
                        // Status 1 reports a success event and status 4 a failure event; other
                        // statuses report nothing. Reporting errors are printed, and the context
                        // is still returned.
                        try{
                          switch(context.getStatus()) {
                            case 1:   
                                 m_bundle.reportAuthenticationSuccessLogEvent(name);
                            break;
                            case 4:   
                                 m_bundle.reportAuthenticationFailureLogEvent(name);
                            break;
                          }
                        } catch(Exception e) {
                         System.out.println("Couldn't report authentication event.");
                        }
                        return context;
    }                        

                        
   /**
    * Creates an instance by reflection and runs one authentication with a fixed name and password
    * credential, printing any throwable.
    */
   public static void main (String[] args){
    try{                                             
    System.out.println("Starting");                                             
     CredAuthImpl s = (CredAuthImpl) 
          Class.forName("mellano.uamsimpl.server.authentication.cred.CredAuthImpl").newInstance(); 
   s.authenticate(null, "root", new UamsPasswordCredential("root"),
      null,  0, 0, 
      null);
                
    }catch(Throwable e) {System.out.print(e);} 
   }   
   
   
}
