/*
 * During login, this step reads the configured attribute names from the login context's shared
 * state and wraps each non-null String value as a single-valued ticket attribute. It then asks the
 * ticket attribute helper to build an extended ticket from the current one. init must run before
 * any login: it resolves the helper named by tkt.attr.service and reads attr.names, and terminate
 * drops the helper again. createService hands out the tracing subclass, which logs entry and exit
 * around the real step when debug logging is enabled. On success the pre-extension ticket is
 * stored under login.session.id and the context carries the extended ticket; every failure path
 * returns status 3 with the exception.
 */
package mellano.uamsimpl.server.login.step.extticket;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.ticket.UamsTicketAttrHelper;
import mellano.uams.ticket.UamsTicketAttribute;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.ticket.UamsTicketAttributeImpl;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The Extended Ticket step copies the configured shared state values into
 * ticket attributes and replaces the login ticket with the extended one.
 *
 */
public class ExtTicketStepModule extends AbstractStepModule
{			
	/**
	 * object factory configuration property name for the service name of the
	 * UamsTicketAttrHelper implementation to use.
	 */
	public static final String PN_UAMS_TICKET_ATTR_HELPER = "tkt.attr.service";

	/**
	 * Configuration property for list of acceptable Attribute names.
	 */
	public static final String PN_OBJECT_MANAGER = "attr.names";

	/**
	 * The Ticket Attribute service
	 */
	protected UamsTicketAttrHelper tktAttrHelper = null;

	/**
	 * Initializes this object.
	 * @param ctx Helper for getting access to other UAMS services
	 * @param props The configuration properties.
	 * @throws UamsOperationException
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		super.init(ctx, props);

		// The null default makes a missing property detectable, so init fails with a configuration
		// error instead of leaving the helper unset.
		String tmp_serviceName = props.getString(PN_UAMS_TICKET_ATTR_HELPER,
		                                              null);
		if (tmp_serviceName == null)
		{
			throw new UamsConfigurationException("Ticket attribute helper " +
			                                     "is not configured : " +
			                                     "tkt.attr.service");
		}

		// The lookup result is cast directly, so a service of another type raises
		// ClassCastException; a null result is reported just below.
		tktAttrHelper = (UamsTicketAttrHelper)ctx.lookup(tmp_serviceName);
		if (tktAttrHelper == null)
		{
			throw new UamsOperationException("Ticket attribute helper is not " +
			                                 "found: " + tmp_serviceName);
		}
		// attr.names is optional: when it is absent attrNames stays null, the login loop runs zero
		// times, and every login returns status 1 with the ticket unchanged.
		attrNames = props.getStringArray(PN_OBJECT_MANAGER, null);
	}

	/**
	 * Clean up.
	 */
	public void terminate() throws UamsOperationException
	{
		super.terminate();
		// After this, login must not be called, because setAttributes would be invoked on a null
		// helper.
		tktAttrHelper = null;
	}

        /**
         * Implements createService() of AbstractStepModule
         */
 	protected UamsService createService()
 	     throws UamsOperationException
        {
        	// Every service instance is the tracing variant, so the debug entry and exit logging
        	// wraps each call to the real login step.
        	return new TraceExtTktStep();
        }
        
	protected class TraceExtTktStep extends ExtTktStep
        {             
             	public UamsLoginSPResponse login(StepLoginContext ctx,
                                                 UamsLoginInputData data)
                {
                        // Checking loggability first avoids building the parameter table when
                        // debug is off; null arguments are replaced by "null" because a Hashtable
                        // rejects null values.
                        if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) 
                        {
                		Hashtable params = new Hashtable();
                		params.put("ctx", ctx==null?"null":ctx);
                		params.put("data", data==null?"null":data);
             			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
             		}
             		
             		// Exceptions from the real step are not caught, so the exit entry is only
             		// logged on a normal return.
             		UamsLoginSPResponse returnObject =  super.login(ctx,data);
     			
             		if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) 
                        {
                		Hashtable params = new Hashtable();
                		params.put("returnObject", returnObject==null?"null":returnObject);
             			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
             		}    
             		
             		return returnObject;     			
        	}
        }        
 
    
	/**
	 * Adds the configured shared state values to the ticket as attributes.
	 */
	protected class ExtTktStep extends AbstractStep
	{
         /**
         * Implements login().
         */
		public UamsLoginSPResponse login(StepLoginContext ctx,
		                                 UamsLoginInputData data)
		{
			// v keeps the attributes in attrNames order, and only names whose value is non-null
			// are added.
			Vector v = new Vector();
			UamsTicketAttribute attr = null;
			Hashtable inData = getSharedState(ctx);
                        String attrVal = null;
			for(int i=0;(attrNames != null) && (i < attrNames.length);i++) 
			{
				try
				{
					// attrVal is reassigned on every pass, so a missing key yields null and is
					// skipped instead of reusing the previous value; a non-String value ends the
					// login with status 3 and error 100012 naming that attribute.
					attrVal = (String)inData.get(attrNames[i]);
				}
				catch (ClassCastException  e)
				{
        				String[] params = {attrNames[i]};
					UamsOperationException uoe = new UamsOperationException(100012,
                                                                                                params,
                                        	                                        e);
					DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
					return new SPResponse(setStatus(ctx, 3),uoe); 
				}

				if(attrVal != null)
				{
					// Each name becomes its own attribute holding exactly one value; if add
					// rejects the value, the login ends with status 3 and the original exception.
					attr = new UamsTicketAttributeImpl(attrNames[i]);
					try
                                        {
						attr.add(attrVal);
					}
					catch (UamsIllegalArgumentException e)
					{
						DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
                                             			"Implementation doesn't support a specified value type: " + attrVal);
						return new SPResponse(setStatus(ctx, 3), e);
					}
					v.add(attr);
				}
			}
                        
                        // With no values the helper is never called. For example, attrNames
                        // {"a","b"} with neither key present returns status 1 on the unchanged
                        // context.
                        if(v.size() == 0)
                        {
                        	/* No attribute was set */
                        	return  new SPResponse(setStatus(ctx, 1), null);
                        }   

			// The helper takes an array, so the collected Vector is copied element by element in
			// the same order.
			UamsTicketAttribute[] attrArray = new UamsTicketAttribute[v.size()];
			
			for(int i = 0; i < v.size(); i++) 
			{
				attrArray[i] = (UamsTicketAttribute)v.elementAt(i);
			}			

			String extTicket = null;
    			try
                        {
                        	extTicket =  tktAttrHelper.setAttributes(null, ctx.getTicket(), attrArray, null);
			} 
			catch (UamsException e)
			{
				// attrArray.toString() yields the array's type and identity hash, not its
				// contents; the current ticket is the second message parameter.
				String[] param = { attrArray.toString(), ctx.getTicket() };
				UamsException ue = new UamsException(1700007,
				                                     param, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR,
				             UamsLog.F_UAMS_LOGIN_SERVICE,
				             ue);
				return new SPResponse(setStatus(ctx,3),ue);
			}
			
                        // This must happen before setTicket replaces the ticket, so that the
                        // original ticket stays reachable under login.session.id for later steps.
                        getSharedState(ctx).put("login.session.id", ctx.getTicket());
                        
                        // setTicket returns the context to use from here on, so the final status
                        // is set on updatedCtx rather than on ctx.
                        StepLoginContext updatedCtx = setTicket(ctx, extTicket);

			return new SPResponse(setStatus(updatedCtx, 1), null);
		}
	}
	
	/**
	 *  Attribute Names
	 */
	protected String[] attrNames = null;
}
