/*
 * Provides credential authentication as a UAMS module. init resolves the read and write object
 * managers, the log bundle and the required ticket helper from the module properties.
 * createService builds a MyCredAuthImpl, which takes its settings from this module's config and
 * fields rather than from system properties. init must complete before createService, since the
 * service reads those fields when it is constructed.
 */
package mellano.uamsimpl.server.authentication.cred;

import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectManager;
import mellano.uamsimpl.shared.log.LogEvents;
import mellano.uamsimpl.shared.obj.manager.SimpleUamsManagerWrapper;

/**
* Module which implements the <a href="doc-files/UamsAuthentication.html">UamsAuthentication</a> service.
* The following properties are used by this class:
* <LI>authentication.service.manager.read - the UamsManager used for reading access.</LI>
* <LI>authentication.service.manager.write - the UamsManager used for write access
* (the read manager is used if not set).</LI>
* <LI>authentication.ticket.helper - specifies the implementation of the
* <a href="doc-files/UamsTicketHelper.html">UamsTicketHelper</a> (mandatory).</LI>
* @uams.module.property authentication.service.manager.read
* @uams.module.property authentication.service.manager.write
* @uams.module.property authentication.ticket.helper
*/
public class CredAuthModule extends UamsAbstractModule {
  public static final String PN_LOG_EVENT_BUNDLE =  "authentication.log.bundle";
  public static final String PN_TICKET_HELPER =     "authentication.ticket.helper";
  protected UamsManager read_manager = null;
  protected UamsManager write_manager = null;
  protected LogEvents logbundle =null;
  protected UamsTicketHelper ticket_helper = null;
  protected UamsConfigProperties config=null;

  public UamsModuleDescriptor introduce() {
     return null;
  }

  public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
     config = props;
     UamsObjectManager um = (UamsObjectManager) ctx.lookup(props.getString("authentication.service.manager.read", null));                        
     // The read manager property has no default, so its lookup receives null when the property is
     // unset.
     read_manager = new SimpleUamsManagerWrapper(um,null);
     um = (UamsObjectManager) ctx.lookup(props.getString("authentication.service.manager.write", null));                     
     // Without a separate write manager, writes go through the read manager wrapper.
     if(um != null) 
         write_manager = new SimpleUamsManagerWrapper(um,null);
     else 
         write_manager = read_manager;
     logbundle = (LogEvents) UamsLogEventBundle.getBundle("mellano.uamsimpl.shared.log.LogEvents");
     ticket_helper = (UamsTicketHelper)ctx.lookup(props.getString(PN_TICKET_HELPER,null));  
     // Base initialisation runs only after this check, so a missing ticket helper fails init
     // before super.init.
     if( ticket_helper == null ){
     	throw new UamsOperationException(getName() + " module: Failed to load ticket helper.");
     }  
     super.init(ctx,props);
  }

  public void terminate() throws UamsOperationException {
    super.terminate();
    ticket_helper = null;
    read_manager = null;
    write_manager = null;
    logbundle = null;
  }

  protected UamsService createService() throws UamsOperationException {
      try {
      	return new MyCredAuthImpl();
      } catch (UamsException e) {
      	e.printStackTrace();
      	// The construction failure is printed and rethrown as an operation exception carrying the
      	// cause.
      	throw new UamsOperationException("Failed to create CredAuthImpl", e);
      }
  }

  /**
   * Inner class, so each instance copies the enclosing module's settings and managers at
   * construction.
   */
  protected class MyCredAuthImpl extends CredAuthImpl {
        public MyCredAuthImpl() throws UamsException {
          super();
          myinit();  
        }
        /**
         * Left empty so that the system-property setup in CredAuthImpl.init has no effect here;
         * myinit sets the same fields from module config.
         */
        protected void init()throws UamsOperationException {
  	  // Do nothing
        }     
        
        protected  void myinit()  throws UamsOperationException {
          m_readonly = CredAuthModule.this.config.getBoolean("authentication.service.readonly",CredAuthImpl.DEFAULT_READONLY);
          // The delay is configured in seconds and stored in milliseconds, so 2 becomes 2000.
          m_rejectDelay = 1000 * CredAuthModule.this.config.getInt("authentication.service.manager.rejectDelay",CredAuthImpl.DEFAULT_REJECT_DELAY);
          ticketExpiration =  CredAuthModule.this.config.getInt(CredAuthImpl.PN_TICKET_EXPIRATION,CredAuthImpl.DEFAULT_TICKET_EXPIRATION);
          // Same conversion as CredAuthImpl.init: non-zero seconds become milliseconds, and 0
          // stays 0.
          if(ticketExpiration !=0)
            ticketExpiration*=1000; 
          // The configured helper must be a CredTicketHelperImpl, otherwise this cast fails.
          m_helper = (CredTicketHelperImpl) CredAuthModule.this.ticket_helper;
          m_manager = CredAuthModule.this.read_manager;
          m_writeManager = CredAuthModule.this.write_manager;
          m_bundle = CredAuthModule.this.logbundle; 
        }
  };
}
