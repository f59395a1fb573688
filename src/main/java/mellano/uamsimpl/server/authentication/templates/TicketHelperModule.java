/*
 * Module that builds the ticket helper service by reflection. init reads the implementation class
 * name from the module's configuration properties, and createService instantiates that class
 * through its no-argument constructor and returns it as a UamsTicketHelper. Any failure is turned
 * into a UamsOperationException.
 */
package mellano.uamsimpl.server.authentication.templates;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 * This module initializes given implementation of ticket helper interface.
 */


public class TicketHelperModule extends UamsAbstractModule
{
    public static final String PN_TICKET_HELPER_CLASS = "ticket.helper.class";
    public static final String MODULE_NAME = "ticket.helper";


    protected String helper_class = null;


    public TicketHelperModule()
    {
        m_name = MODULE_NAME;
    }


    /**
     *  All information needed for working with the module has already been set.
     */

    public UamsModuleDescriptor introduce()
    {
        return null; 
    }


    public void init(UamsModuleManagmentContext uamsmc, UamsConfigProperties initProps)
       throws UamsOperationException
    {
        // Stored before super.init runs, so the name is already set if that call leads on to
        // createService; it stays null when the property is absent.
        helper_class = initProps.getString(PN_TICKET_HELPER_CLASS, null);

        super.init(uamsmc, initProps);
    }


    protected UamsService createService()
         throws UamsOperationException
    {
        // A null or unknown class name, a class without an accessible no-argument constructor, or
        // one that is not a UamsTicketHelper all end in the catch below.
        try { return (UamsTicketHelper) Class.forName(helper_class).newInstance(); }
        catch (Exception e) 
        { String msg = UamsException.getNestedMessage(getName()+" module: failed to load ticket helper class.", e);
          throw new UamsOperationException(msg);
        }                                  
    }

}
