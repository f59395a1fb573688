/*
 * Stores, reads and removes named attributes on sessions held by a separately configured session
 * control service, and exposes them through two service interfaces. init looks up the session
 * control and log services, reads the updatable-attribute list and builds one trigger object per
 * configured attribute; it must run before any service call, since the service paths read these
 * fields. Each write fetches the session with getSession, checks each name against the
 * accessibility and updatable rules, runs any trigger for that name, stores the value as a session
 * property and writes the session back with setSession. Set and remove calls report a success or
 * failure event to the log service, and the default service wraps the get, set and remove
 * attribute calls in debug entry and exit tracing.
 */
package mellano.uamsimpl.server.sessionctrl.attr;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionAttribute;
import mellano.uams.sessionctrl.UamsSessionAttributesService;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamsimpl.shared.utils.FieldLengthValidator;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;
import mellano.uamsx.acm.shared.services.SessionAttributesService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * UamsSessionAttributesService API implementation.
 * This service maintains attributes in the context of UAMS sessions.
 * This service is layered on top of UAMS Session control service
 * and takes care of session storage for attributes operations.
 *
 */
public class UamsSessionAttributesModule extends UamsAbstractModule {
	/**
	 * This is the name of the configuration property to identify
	 * the UamsSessionControlService service to use.
	 */
	static public final String PN_SESSION_CONTROLE_SERVICE =
		"session.control.service";

	/**
	 * This is the property that specifies the name of a service to
	 * use to write log entries.  It is required.
	 */
	static public final String PN_LOG_SERVICE = "log.service";

	/**
	 * This is the property that specifies the list of updatable attributes.
	 */
	static public final String PN_UPDATABLE_ATTRIBUTES =
		"enable.update.attribute.list";
	
	/**
	 * This is the property that specifies the list of attributes and
	 * their corresponding names of triggering classes
	 */
	static public final String PN_TRIGGER_ATTRIBUTES =
		"trigger.attribute.list";
	
	/**
	 * Connection to UamsSessionControlService service
	 */
	protected UamsSessionCtrlService m_sessCtrlSrv = null;
	
	/**
	 * Connection to log service
	 */
	protected UamsLogService m_logService= null;
	
	/**
	 * Service reference
	 */
	protected UamsService service = null;
	
	/**
	 * Updatable attributes list
	 */
	protected List m_updatableAttributesList = null;
	
	/**
	 * Trigger attributes list
	 */
	protected Hashtable m_triggerAttributesList = new Hashtable();
	
    /**
     * Log events
     */
    protected UamsEvents m_logEvents = null;

    /**
     * Returns null, so no module descriptor is supplied by this module.
     */
    public UamsModuleDescriptor introduce() {
        //empty 
        return null;
    }

    public void init(UamsModuleManagmentContext ctx,
        UamsConfigProperties props) throws UamsOperationException {

        // The service is created before any configuration is checked, so the field holds it even
        // if a later step throws; createService is the hook that picks which service class is
        // used.
        service = createService();
        // The session control service name is mandatory; a missing property fails as a
        // configuration error, while a name the context cannot resolve fails as an operation
        // error.
        String sessCtrlSrvName = props.getString(PN_SESSION_CONTROLE_SERVICE, null);
        if (sessCtrlSrvName == null)
            throw new UamsConfigurationException("not configured: " +
                PN_SESSION_CONTROLE_SERVICE);
        m_sessCtrlSrv = (UamsSessionCtrlService) ctx.lookup(sessCtrlSrvName);
        if (m_sessCtrlSrv == null)
            throw new UamsOperationException(
                "Session Control service not found: " + sessCtrlSrvName);

        String[] updatableAttrsList = null;
        // A missing property yields an empty array, so no attribute is updatable and every write
        // or removal is rejected by writeAccessibilityCheck. Arrays.asList gives a fixed-size view
        // whose contains uses String.equals, so names are case-sensitive.
        updatableAttrsList = props.getStringArray(PN_UPDATABLE_ATTRIBUTES, new String[0]);
        m_updatableAttributesList = Arrays.asList(updatableAttrsList);

        // Each entry has the form name:className; for example "level : my.pkg.LevelTrigger" splits
        // at the first colon into attribute "level" and class "my.pkg.LevelTrigger", both trimmed.
        String[] triggerAttributesList = props.getStringArray(PN_TRIGGER_ATTRIBUTES, new String[0]);

        for (int i=0; i<triggerAttributesList.length; i++) {
            // An entry with no colon is rejected; since indexOf finds the first colon, everything
            // after it, including any later colon, becomes the class name.
            int j = triggerAttributesList[i].indexOf(":");
            if (j == -1 || j >= triggerAttributesList[i].length()) {
        	    throw new UamsConfigurationException("Invalid configuration for attribute: "+triggerAttributesList[i]);
            }
            String attribute = triggerAttributesList[i].substring(0, j).trim();
            String triggerClassName = triggerAttributesList[i].substring(j+1, triggerAttributesList[i].length()).trim();
            UamsSessionAttributeUpdate triggerClass;	    
            if(triggerClassName == null) {
        	    throw new UamsConfigurationException("Not configured trigger class "+triggerClassName+" for attribute "+attribute);
            }
            try {
        	    // The trigger class needs a public no-argument constructor and must implement
        	    // UamsSessionAttributeUpdate; it is initialised with the same context and
        	    // properties as this module. A missing class, a failed construction or cast, or an
        	    // exception from its init all surface as one configuration error carrying the
        	    // cause's text.
        	    triggerClass = (UamsSessionAttributeUpdate)Class.forName(triggerClassName).newInstance();
        	    triggerClass.init(ctx, props);
            } catch (Exception e) {
        	    throw new UamsConfigurationException("Unable to instantiate "+triggerClassName+": "+e);
            }
            // A later entry with the same attribute name replaces the earlier trigger in the map,
            // so at most one trigger runs per attribute.
            m_triggerAttributesList.put(attribute, triggerClass);
        }
        
        // The log service is required: without the property the field stays null and the not-found
        // error is thrown, with null in its message.
        String logServiceName = props.getString(PN_LOG_SERVICE, null);
        if (logServiceName != null)
            m_logService = (UamsLogService) ctx.lookup(logServiceName);
        if (m_logService == null)
            throw new UamsOperationException("Log service not found: " +
                logServiceName);
        
        // The event bundle supplies the report methods used by setAttributes and removeAttributes,
        // so those calls depend on init having reached this last step.
        m_logEvents =
		(UamsEvents)UamsLogEventBundle.getBundle(UamsEvents.class.getName());
    }

    /**
     * Drops every reference taken in init; afterwards getService returns null and
     * isUpdatableAtrribute treats every name as not updatable.
     */
    public void terminate() throws UamsOperationException {
        m_sessCtrlSrv = null;
    	service = null;
    	m_updatableAttributesList = null;
    	m_logService= null;
    	m_triggerAttributesList = null;
        m_logEvents = null;
    }

    /**
     * Obtains the service.
     * @return The service represented by this module.
     */
    public UamsService getService() 
    {
    	return service;
    }

    /**
     * Subclasses can override this to supply another service; by default the tracing wrapper is
     * returned, so callers of getService go through its debug entry and exit logging.
     */
    protected UamsService createService()
        throws UamsOperationException 
    {
        return new TraceSessAttrService();
    }

    /**
     * Implements both interfaces on one object: the UamsSessionAttributesService methods work on
     * arrays of attributes, and the SessionAttributesService methods handle one key at a time by
     * delegating to them. As an inner class it reads the module's session control service, log
     * service, updatable list and trigger map directly.
     */
    protected class SessAttrService implements UamsSessionAttributesService,
        SessionAttributesService
    {

        /**
         * Public entry that works out the caller for the audit record, delegates the work to
         * _setAttributes and reports a success or failure event; exceptions are rethrown unchanged
         * after the failure event.
         */
        public void setAttributes(Object secret, String ticket,
                UamsSessionAttribute[] setAttr) throws UamsSecurityException,
            UamsIllegalArgumentException, UamsNotFoundException,
            UamsOperationException {
        	// Caller identity defaults to "N/A" and the secret's string form, or the ticket when
        	// no secret is given; both are replaced below when the secret is itself a session.
        	String caller_uid = "N/A";
        	String caller_ticket = (secret == null) ? ticket : secret.toString();
        	// Builds a comma-separated list of attribute DNs for the log event, skipping null
        	// elements; for DNs a and b the buffer holds "a,b," and the trailing comma is then
        	// removed, giving "a,b". A null or empty array gives an empty string.
        	StringBuffer buf = new StringBuffer(8);
        	for (int i = 0; setAttr != null && i < setAttr.length; i++) {
        		if (setAttr[i] != null) {
        			buf.append(setAttr[i].getDN()).append(',');
        		}
        	}
        	if (buf.length() > 0) {
        		buf.deleteCharAt(buf.length()-1);
        	}
        	String attrNames = buf.toString();
        	try {
        		// With no secret, the ticket string itself is passed on as the secret to the
        		// session control service.
        		if (secret == null) {
        			secret = (Object) ticket;
        		}
        		if (secret instanceof UamsSession) {
        			caller_uid = ((UamsSession)secret).getUserName();
        			caller_ticket = ((UamsSession)secret).getName();
        		}
        		// The success event names the session's user as the affected user; the failure
        		// events below have no session, so they pass the ticket in that position.
        		UamsSession session = _setAttributes(secret, ticket, setAttr);   		
		    	m_logEvents.reportSESSION_ATTR_SET_SUCCESSEvent(caller_uid, caller_ticket,
		    			"UAMS", ticket, attrNames, session.getUserName(), m_logService);
		    	
        	} catch (UamsSecurityException e) {
        		// Each checked exception type is caught separately so a failure event is written
        		// and the same exception is rethrown; an unchecked exception passes through with
        		// no event.
        		m_logEvents.reportSESSION_ATTR_SET_FAILUREEvent(caller_uid, caller_ticket,
        				"UAMS", ticket, attrNames, ticket, m_logService);
        		throw e;
        	} catch (UamsIllegalArgumentException e) {
        		m_logEvents.reportSESSION_ATTR_SET_FAILUREEvent(caller_uid, caller_ticket,
        				"UAMS", ticket, attrNames, ticket, m_logService);
        		throw e;
        	} catch (UamsNotFoundException e) {
        		m_logEvents.reportSESSION_ATTR_SET_FAILUREEvent(caller_uid, caller_ticket,
        				"UAMS", ticket, attrNames, ticket, m_logService);
        		throw e;
        	} catch (UamsOperationException e) {
        		m_logEvents.reportSESSION_ATTR_SET_FAILUREEvent(caller_uid, caller_ticket,
        				"UAMS", ticket, attrNames, ticket, m_logService);
        		throw e;
        	}
        }
        
        /**
         * Does the actual update and returns the session it wrote, which setAttributes uses for
         * the user name in its success event. Checks run in order: module active, ticket length,
         * non-null array, then the session lookup.
         */
        protected UamsSession _setAttributes(Object secret, String ticket,
                UamsSessionAttribute[] setAttr) throws UamsSecurityException,
            UamsIllegalArgumentException, UamsNotFoundException,
            UamsOperationException {
            
            activeCheck();
            FieldLengthValidator.verifyStringParameter("ticket", ticket);
            if (setAttr == null) {
                throw new UamsIllegalArgumentException(
                    "Session attributes list to be set can not be null.");
            }
            UamsSession session;
            try {
                // Not-found and operation exceptions from getSession pass through as they are; any
                // other UamsException is wrapped as an operation exception with code 200001 and
                // the ticket.
                session = m_sessCtrlSrv.getSession(secret, ticket);
            }
            catch (UamsNotFoundException e) {
                throw e;
            }
            catch (UamsOperationException oe) {
                throw oe;
            }
            catch (UamsException e) {
                throw new UamsOperationException(200001,
                    new String[] { ticket }, e);
            }
            // Null elements are skipped. Each attribute is validated and applied before the next
            // is looked at, so an exception for a later element stops the loop before setSession
            // is called.
            for (int i = 0; i < setAttr.length; i++) {
                if (setAttr[i] !=null) {
                    String key =  setAttr[i].getDN();
                    // The name is length-checked and must pass writeAccessibilityCheck before any
                    // trigger or store happens, so a trigger only sees attributes that are allowed
                    // to be set.
                    FieldLengthValidator.verifyStringParameter("attribure name", key);
                    writeAccessibilityCheck(key);
                    // The trigger for this name, if one was configured, runs on the session before
                    // the value itself is stored, so a property the trigger sets under the same
                    // key is then replaced by the stored value.
                    UamsSessionAttributeUpdate triggerClass = (UamsSessionAttributeUpdate)m_triggerAttributesList.get(key);
                    if(triggerClass != null) {
                	    triggerClass.updateUamsSession(session, setAttr[i]);
                    }
                    updateUamsSession(session, setAttr[i]);
                }
            }

            try {
                // The modified session is written back through the session control service;
                // failures other than not-found and operation exceptions are wrapped with code
                // 200006.
                m_sessCtrlSrv.setSession(secret, session);
            }
            catch (UamsNotFoundException e) {
                throw e;
            }
            catch (UamsOperationException oe) {
                throw oe;
            }
            catch (UamsException e) {
                throw new UamsOperationException(200006,
                    new String[] { ticket }, e);
            }
            
            return session;
        }

        /**
         * Stores a single-valued attribute as its bare value and a multi-valued one as the
         * attribute object itself; for example an attribute with values x and y is stored as the
         * attribute, while one with only x is stored as x. An attribute with no values is rejected
         * with code 1700002 and its name.
         */
        private void updateUamsSession(UamsSession session,
                UamsSessionAttribute uamsSessionAttribute)
            throws UamsIllegalArgumentException {

            String key = uamsSessionAttribute.getDN();
            if (uamsSessionAttribute.size() == 1)
                session.setProperty(key, uamsSessionAttribute.get());
            else if (uamsSessionAttribute.size() > 1)
                session.setProperty(key, uamsSessionAttribute);
            else
                throw new UamsIllegalArgumentException(1700002,
                    new String[] { key });
        }

        /**
         * Returns one attribute per requested name, in the same order, even when the session has
         * no value for it; this read path does not write the session back or report a log event.
         */
        public UamsSessionAttribute[] getAttributes(Object secret,
                String ticket, String[] attrNames)
            throws UamsSecurityException, UamsIllegalArgumentException,
            UamsNotFoundException, UamsOperationException {

            activeCheck();
            FieldLengthValidator.verifyStringParameter("ticket", ticket);
            // A null name array is rejected with code 1700002 naming the parameter, the same code
            // updateUamsSession uses for an empty attribute.
            if (attrNames == null) {
                throw new UamsIllegalArgumentException(1700002,
                    new String[] { "attrNames" });
            }
            UamsSession session;
            try {
                session = m_sessCtrlSrv.getSession(secret, ticket);
            }
            catch (UamsNotFoundException e) {
                throw e;
            }
            catch (UamsOperationException oe) {
                throw oe;
            }
            catch (UamsException e) {
                throw new UamsOperationException(200001,
                    new String[] { ticket }, e);
            }

            UamsSessionAttribute[] attributes =
                new UamsSessionAttribute[attrNames.length];
            for (int i = 0; i < attrNames.length; i++) {
                // The check comes before equals, so a null or reserved name such as ticket makes
                // the whole call fail rather than yielding an empty entry.
                readAccessibilityCheck(attrNames[i]);
                
                // The name userId is answered from the session's user name rather than from its
                // properties; it is not a reserved name, so it passes the read check.
                if (attrNames[i].equals("userId")) {
                	attributes[i] = new UamsSessionAttribute(attrNames[i]);
                	attributes[i].set(session.getUserName());
                } else {
	                Object value = session.getProperty(attrNames[i]);
	                // A multi-valued property is returned as a clone rather than the object held
	                // in the session; a clone failure becomes code 1700006 naming the attribute.
	                if (value instanceof UamsSessionAttribute) {
	                    try {
	                        attributes[i] = (UamsSessionAttribute)((UamsSessionAttribute)value).clone();
	                    } catch (CloneNotSupportedException e) {
	                        throw new UamsOperationException(1700006,
	                            new String[] { "Attribute " + attrNames[i] }, e);
	                    }
	                } else {
	                    // A single value is wrapped in a new attribute; a missing property gives
	                    // an attribute with the name and no values, which getProperty turns into
	                    // null.
	                    attributes[i] = new UamsSessionAttribute(attrNames[i]);
	                    if (value != null)
	                        attributes[i].set(value);
	                }
                }
            }
            return attributes;
        }

        /**
         * Mirrors setAttributes: builds the comma-joined name list for the log, works out the
         * caller, delegates to _removeAttributes and reports a remove success or failure event,
         * rethrowing the original exception.
         */
        public void removeAttributes(Object secret, String ticket,
                String[] attrNames) throws UamsSecurityException,
            UamsIllegalArgumentException, UamsNotFoundException,
            UamsOperationException {
        	String caller_uid = "N/A";
        	String caller_ticket = (secret == null) ? ticket : secret.toString();
        	StringBuffer buf = new StringBuffer(8);
        	for (int i = 0; attrNames != null && i < attrNames.length; i++) {
        		if (attrNames[i] != null) {
        			buf.append(attrNames[i]).append(',');
        		}
        	}
        	if (buf.length() > 0) {
        		buf.deleteCharAt(buf.length()-1);
        	}
        	String attrNamesString = buf.toString();
        	try {
        		if (secret == null) {
        			secret = (Object) ticket;
        		}
        		if (secret instanceof UamsSession) {
        			caller_uid = ((UamsSession)secret).getUserName();
        			caller_ticket = ((UamsSession)secret).getName();
        		}
        		UamsSession session = _removeAttributes(secret, ticket, attrNames);        		
        		m_logEvents.reportSESSION_ATTR_REMOVE_SUCCESSEvent(caller_uid, caller_ticket,
        				"UAMS", ticket, attrNamesString, session.getUserName(), m_logService);
        	} catch (UamsSecurityException e) {
        		m_logEvents.reportSESSION_ATTR_REMOVE_FAILUREEvent(caller_uid, caller_ticket,
        				"UAMS", ticket, attrNamesString, ticket, m_logService);
        		throw e;
        	} catch (UamsIllegalArgumentException e) {
        		m_logEvents.reportSESSION_ATTR_REMOVE_FAILUREEvent(caller_uid, caller_ticket,
        				"UAMS", ticket, attrNamesString, ticket, m_logService);
        		throw e;
        	} catch (UamsNotFoundException e) {
        		m_logEvents.reportSESSION_ATTR_REMOVE_FAILUREEvent(caller_uid, caller_ticket,
        				"UAMS", ticket, attrNamesString, ticket, m_logService);
         		throw e;
        	} catch (UamsOperationException e) {
        		m_logEvents.reportSESSION_ATTR_REMOVE_FAILUREEvent(caller_uid, caller_ticket,
        				"UAMS", ticket, attrNamesString, ticket, m_logService);
         		throw e;
        	}
        }
        
        /**
         * Every name must pass the same write check as setting, so only configured updatable names
         * can be removed; a rejected name stops the loop before the session is written back.
         */
        protected UamsSession _removeAttributes(Object secret, String ticket,
                String[] attrNames) throws UamsSecurityException,
            UamsIllegalArgumentException, UamsNotFoundException,
            UamsOperationException {

            activeCheck();
            FieldLengthValidator.verifyStringParameter("ticket", ticket);
            if (attrNames == null) {
                throw new UamsIllegalArgumentException(1700002,
                    new String[] { "attrNames" });
            }
            UamsSession session;
            try {
                session = m_sessCtrlSrv.getSession(secret, ticket);
            }
            catch (UamsNotFoundException e) {
                throw e;
            }
            catch (UamsOperationException oe) {
                throw oe;
            }
            catch (UamsException e) {
                throw new UamsOperationException(200001,
                    new String[] { ticket }, e);
            }
            for (int i = 0; i < attrNames.length; i++) {
                // A null element fails this check, since isAccessibleAtrribute rejects null.
                writeAccessibilityCheck(attrNames[i]);
                session.removeProperty(attrNames[i]);
            }

            try {
                m_sessCtrlSrv.setSession(secret, session);
            } catch (UamsNotFoundException e) {
                throw e;
            } catch (UamsOperationException oe) {
                throw oe;
            } catch (UamsException e) {
                throw new UamsOperationException(200006, new String[] { ticket },
                    e);
            }
            return session;
        }

        /**
         * Returns every session property that passes the read check, converted to attributes in
         * the order the properties enumerate their keys; reserved names are left out silently
         * rather than failing the call.
         */
        public UamsSessionAttribute[] getAttributes(Object secret, String ticket)
            throws UamsSecurityException, UamsIllegalArgumentException,
            UamsOperationException, UamsNotFoundException {
            activeCheck();
            FieldLengthValidator.verifyStringParameter("ticket", ticket);
            UamsSession session;
            try {
                session = m_sessCtrlSrv.getSession(secret, ticket);
            } catch (UamsNotFoundException e) {
                throw e;
            } catch (UamsOperationException oe) {
                throw oe;
            } catch (UamsException e) {
                throw new UamsOperationException(200001,
                    new String[] { ticket }, e);
            }
            UamsProperties sessionAttributes = session.getProperties();

            ArrayList attributes = new ArrayList();
            Enumeration keys = sessionAttributes.keys();
            // The loop counts to size() and takes one key per pass from the enumeration, so each
            // key is visited once.
            for (int i = 0; i < sessionAttributes.size(); i++) {
                Object key = keys.nextElement();
                try {
                    // Reserved keys such as ticket or clientHost are skipped here, unlike the
                    // by-name lookup, which throws for them.
                    readAccessibilityCheck((String)key);
                } catch (UamsIllegalArgumentException e) {
                    // Do not throw exception here, just ignoring it.
                    continue;
                }
                Object value = sessionAttributes.get(key);
                UamsSessionAttribute attribute;
                if (value instanceof UamsSessionAttribute) {
                    try {
                        attribute = (UamsSessionAttribute)((UamsSessionAttribute)value).clone();
                    } catch (CloneNotSupportedException e) {
                        throw new UamsOperationException(1700006,
                            new String[] { "Attribute " + key }, e);
                    }
                } else {
                    // Plain property values are wrapped under their key; keys are cast to String,
                    // so the properties are expected to be keyed by strings.
                    attribute = new UamsSessionAttribute((String)key);
                    attribute.set(value);
                }
                attributes.add(attribute);
            }
            return (UamsSessionAttribute[])attributes.toArray(
                new UamsSessionAttribute[attributes.size()]);
        }
        
        /*
         * SessionAttributesService interface implementation.
         */
		public Object setProperty(String ticket, String key, Object property)
		throws UamsNotFoundException, UamsSecurityException,
				UamsIllegalArgumentException, UamsNotActiveException,
				UamsException {			
			// Single-key write: a non-null value is stored through setAttributes and a null value
			// removes the key through removeAttributes, so both paths get the same checks,
			// triggers and log events. With the secret null, those calls pass the ticket on as the
			// secret.
			Object secret = null;
            UamsSession session;
            try {
                session = m_sessCtrlSrv.getSession(secret, ticket);
            }
            catch (UamsNotFoundException e) {
                throw e;
            }
            catch (UamsOperationException oe) {
                throw oe;
            }
            catch (UamsException e) {
                throw new UamsOperationException(200001,
                    new String[] { ticket }, e);
            }            
            // The returned previous value is read straight from the session before the change and
            // without the read check, so it is the raw stored form: a bare value, the attribute
            // object for a multi-valued entry, or null.
            Object prevval = session.getProperty(key);
            if ( property != null ) {
            	UamsSessionAttribute attributes[] = new UamsSessionAttribute[1];
            	attributes[0] = new UamsSessionAttribute(key);
            	attributes[0].set(property);
    			// This call dispatches to the tracing override when the object is a
    			// TraceSessAttrService, so single-key writes are traced as well.
    			setAttributes(secret, ticket, attributes);
            } else {
            	String[] keys = new String[1];
            	keys[0] = key;
    			removeAttributes(secret, ticket, keys);
            }
            return prevval;
		}
		
		/**
		 * Reads one key through getAttributes, so the read check applies and userId returns the
		 * user name. One value comes back bare, no value gives null, and two or more values come
		 * back as the attribute itself; for example x alone gives x, while x and y give the
		 * attribute.
		 */
		public Object getProperty(String ticket, String key)
		throws UamsNotFoundException, UamsSecurityException,
				UamsIllegalArgumentException, UamsNotActiveException,
				UamsException {
            String keys[] = new String[1];
            keys[0] = key;
            Object secret = null;
			UamsSessionAttribute attributes[] = getAttributes(secret, ticket, keys);
			UamsSessionAttribute attr = attributes[0];
			if (attr.size() == 1)
				return attr.get(0);
			else if (attr.size() == 0)
				return null;
			return (Object)attr;
		}
		
		/**
		 * Returns defaultValue whenever the two-argument lookup yields null, which covers both a
		 * missing key and one with no values.
		 */
		public Object getProperty(String ticket, String key, Object defaultValue)
        throws UamsNotFoundException, UamsSecurityException,
                UamsIllegalArgumentException, UamsNotActiveException,
                UamsException {
		    Object value = getProperty(ticket, key);
		    if ( value == null )
		        return defaultValue;
		    return value;
		}
        
        /**
         * Check access.
         * @param key the name of attribute
         * @throws UamsIllegalArgumentException if attribute not accessible
         */
        protected void readAccessibilityCheck(String key)
            throws UamsIllegalArgumentException {
        	// Since isReadableAtrribute returns true here, only the reserved-name rule of
        	// isAccessibleAtrribute can reject a read; subclasses can narrow reads by overriding
        	// the readability check. The exception carries no message.
        	if ( !( isAccessibleAtrribute(key) && isReadableAtrribute(key) ) )
        		throw new UamsIllegalArgumentException();
        }
        
        /**
         * Check access.
         * @param key the name of attribute
         * @throws UamsIllegalArgumentException if attribute not accessible
         */
    	protected void writeAccessibilityCheck(String key)
    		throws UamsIllegalArgumentException {
    		// A write needs all three: not reserved, not origBE, and listed as updatable; for
    		// example with the list holding level and origBE, level passes while origBE and ticket
    		// are rejected.
    		if ( !( isAccessibleAtrribute(key) && !"origBE".equals(key)  && isUpdatableAtrribute(key)) )
    			throw new UamsIllegalArgumentException("The attribute "+key+" can not be set. " +
    					"The key is not in the list of updateable attributes."
                        );
    	}
    	
        /**
         * Default accessibility check. Rejects empty names and reserved
         * session attributes.
         * @param key the name of attribute
         * @return the boolean value
         */
    	protected boolean isAccessibleAtrribute(String key) {
    		// Null, the empty string and the four reserved names userDomain, ticket, clientHost
    		// and accessHost fail every read and write check; comparison is exact and
    		// case-sensitive.
    		if (key == null || key.equals("") 
    				|| key.equals("userDomain") || key.equals("ticket") 
    				|| key.equals("clientHost") || key.equals("accessHost"))  {
    			return false;
    		}
    		return true;
    	}

        /**
         * Default updatability check. Only attributes from the configured
         * updatable attributes list are updatable.
         * @param key the name of attribute
         * @return the boolean value
         */
    	protected boolean isUpdatableAtrribute(String key) {
    		// A null list, as after terminate, makes every name non-updatable.
    		if ( m_updatableAttributesList == null ||
    			 !m_updatableAttributesList.contains(key) ) {
    			return false;
    		}
    		return true;
    	}
    	
        /**
         * Default accessibility check. Returns all attributes as readable.
         * @param key the name of attribute
         * @return the boolean value
         */
    	protected boolean isReadableAtrribute(String key) {
    		// Every name is readable at this level; readAccessibilityCheck still applies the
    		// reserved-name rule.
    		return true;
    	}
    	
    }

    /**
     * Tracing UamsSessionAttributesService.
     * Provides wrapper methods for all service API methods
     * generating trace/debug entries for each mthod entry/exit.
     */
    protected class TraceSessAttrService extends SessAttrService {
        
    	/**
    	 * Wraps the four array-based calls; the single-key setProperty and getProperty are not
    	 * overridden but reach the traced setAttributes, removeAttributes and getAttributes
    	 * through virtual dispatch.
    	 */
    	protected TraceSessAttrService() {
    		super();
    	}
    	
        public UamsSessionAttribute[] getAttributes(Object secret,
                String ticket, String[] attrNames)
            throws UamsSecurityException, UamsIllegalArgumentException,
            UamsNotFoundException, UamsOperationException {

            // The loggable test is repeated before entry and exit so no parameter table is built
            // when debug tracing is off; null arguments are recorded as the string null because
            // Hashtable rejects null values.
            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL)) {
                Hashtable params = new Hashtable();
                params.put("secret", (secret == null ? "null" : secret));
                params.put("ticket", (ticket == null ? "null" : ticket));
                params.put("attrNames", (attrNames == null ? "null" : attrNames));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL,
                        "method entry", params);
            }
            // If the call throws, the exception propagates and no exit entry is logged.
            UamsSessionAttribute[] returnObject = super.getAttributes(secret,
                    ticket, attrNames);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null ? "null" : returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL,
                        "method exit", params);
            }
            return returnObject;
        }

        public UamsSessionAttribute[] getAttributes(Object secret,
                String ticket) throws UamsSecurityException,
            UamsIllegalArgumentException, UamsOperationException,
            UamsNotFoundException {

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL)) {
                Hashtable params = new Hashtable();
                params.put("secret", (secret == null ? "null" : secret));
                params.put("ticket", (ticket == null ? "null" : ticket));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL,
                        "method entry", params);
            }
            UamsSessionAttribute[] returnObject = super.getAttributes(secret,
                    ticket);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL)) {
                Hashtable params = new Hashtable();
                params.put("returnObject", (returnObject == null ? "null" : returnObject));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL,
                        "method exit", params);
            }
            return returnObject;
        }

         public void setAttributes(Object secret, String ticket,
                UamsSessionAttribute[] setAttr) throws UamsSecurityException,
            UamsIllegalArgumentException, UamsNotFoundException,
            UamsOperationException {

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL)) {
                Hashtable params = new Hashtable();
                // Parameters here are logged under positional keys param0 to param2 rather than by
                // name as in the other wrappers.
                params.put("param0", (secret == null ? "null" : secret));
                params.put("param1", (ticket == null ? "null" : ticket));
                params.put("param2", (setAttr == null ? "null" : setAttr));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL,
                        "method entry", params);
            }
            // Setting returns nothing, so the exit entry carries an empty parameter table.
            super.setAttributes(secret, ticket, setAttr);

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL,
                        "method exit", params);
            }
        }

         public void removeAttributes(Object secret, String ticket,
                String[] attrNames) throws UamsSecurityException,
            UamsIllegalArgumentException, UamsNotFoundException,
            UamsOperationException {

            if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL)) {
                Hashtable params = new Hashtable();
                params.put("secret", (secret == null ? "null" : secret));
                params.put("ticket", (ticket == null ? "null" : ticket));
                params.put("attrNames", (attrNames == null ? "null" : attrNames));
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL,
                        "method entry", params);
            }
            // As with setting, a thrown exception skips the exit entry, and a normal return logs
            // an empty parameter table.
            super.removeAttributes(secret, ticket, attrNames);

             if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL)) {
                Hashtable params = new Hashtable();
                DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_SESSION_CONTROL,
                        "method exit", params);
            }
        }
    }
    
}
