/*
 * Builds one named callback backend from module configuration and publishes it as a
 * SecurityCallbackHandler service. init checks that the class and name are set, and builds a
 * descriptor from the name, flags and input-filter settings. It also prepares the properties for
 * the callback and creates the callback instance without initializing it. activate then calls the
 * callback's init with the descriptor name and those properties, and terminate stops the callback
 * and drops the reference. The inner service reads the module's callback and descriptor fields at
 * call time.
 */
package mellano.uamsimpl.external.callback;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.callback.SecurityCallbackDescriptor;

import java.util.Properties;

public class SecurityCallbackHandlerModule extends UamsAbstractModule 
{
    public static final String PN_BACKEND_NAME = "callback.name";
    public static final String PN_BACKEND_CLASS = "callback.class";
    public static final String PN_BACKEND_PROPS = "callback.props";
    public static final String PN_BACKEND_FLAGS = "callback.flags";
    public static final String PN_FILTER_INPUT = "callback.filter.input";
    public static final String PN_FILTER_ALLOWED_LIST = "callback.filter.allowed.list";
    /**
     * Flag value used when callback.flags is absent.
     */
    public static final long DEFAULT_BACKEND_FLAGS = 1L;
    public static final boolean DEFAULT_FILTER_INPUT = true;
    
    protected SecurityCallback m_callback = null;
    protected SecurityCallbackDescriptor m_descriptor = null;
    protected Properties m_props = null;
    
    
    @Override
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
        throws UamsOperationException 
    {
        super.init(ctx, props);
        
        // A blank or whitespace-only class name counts as unset, and so does the name below.
        String className = props.getString(PN_BACKEND_CLASS, null);
        if (className == null || className.trim().length() == 0)
            throw new UamsConfigurationException("Not configured: " + PN_BACKEND_CLASS);
        
        String name = props.getString(PN_BACKEND_NAME,null);
        if(name == null || name.trim().length() == 0)
            throw new UamsConfigurationException("Not configured: " + PN_BACKEND_NAME);
        
        long flags = props.getLong(PN_BACKEND_FLAGS, DEFAULT_BACKEND_FLAGS, 2);
        
        boolean filterInputInd = props.getBoolean(PN_FILTER_INPUT, DEFAULT_FILTER_INPUT);
        // The allowed list may stay null when the property is absent; it goes into the descriptor
        // as is.
        String[] filterAllowedList = props.getStringArray(PN_FILTER_ALLOWED_LIST, null);
        
        m_descriptor = new SecurityCallbackDescriptor(name, flags, filterInputInd, filterAllowedList);
        
        // If no property list is configured, an empty one is used so the two entries below can
        // still be added.
        m_props = props.getPropertyList(PN_BACKEND_PROPS, null);
        if(m_props == null) m_props = new Properties();
        // toTrace comes from the superclass; it is passed as "true" or "false" under "trace", the
        // key DelegationSecurityCallbackProxy reads for its trace flag.
        m_props.setProperty("trace",new Boolean(toTrace).toString());
        // The descriptor flags are also passed to the callback, written in decimal.
        m_props.setProperty("callback.activities",Long.toString(flags));
        try
        {
            // The class needs a public no-argument constructor; any failure, including a failed
            // cast, is wrapped together with its cause.
            m_callback = (SecurityCallback)(Class.forName(className)).newInstance();
        }
        catch(Exception ex)
        {
            throw new UamsOperationException("Unable to instantiate: " + className, ex);
        }
    }
    
    @Override
    public void activate() throws UamsOperationException 
    {
        super.activate();
        
        try
        {
            // Callback initialization waits until activation, so the instance created in init is
            // not usable before activate runs; any exception here, runtime ones included, is
            // wrapped with its cause.
            m_callback.init(m_descriptor.getName(), m_props);
        }
        catch(Exception ex)
        {
            throw new UamsOperationException("Failed to initialize callback for " + 
                    m_descriptor.getName(), ex);
        }
    }

    @Override
    protected UamsService createService() throws UamsOperationException 
    {
        return new SecurityCallbackHandlerImpl();
    }

    @Override
    public void terminate() throws UamsOperationException 
    {
        try 
        {
            // If the callback's terminate throws, only its message is kept, and the reference
            // clearing and super.terminate below are skipped.
            m_callback.terminate();
        }
        catch (OperationException ex) 
        {
            throw new UamsOperationException(ex.getMessage());
        }
        m_callback = null;
        super.terminate();
    }

    /**
     * Non-static inner class with no state of its own: each getter reads the enclosing module's
     * fields when called, so getCallback returns null after terminate.
     */
    public class SecurityCallbackHandlerImpl implements UamsService,SecurityCallbackHandler
    {

        public SecurityCallback getCallback() 
        {
            return m_callback;
        }

        public long getFlags() 
        {
            return m_descriptor.getFlags();
        }

        public boolean getFlags(long activites) 
        {
            return m_descriptor.getFlags(activites);
        }

        public String getName() 
        {
            return m_descriptor.getName();
        }
        
        public String toString()
        {
            return m_descriptor + ":" + m_callback;
        }

		public boolean getFilterLoginInputData() {
            return m_descriptor.getFilterLoginInputData();
		}

		public String[] getAllowedList() {
            return m_descriptor.getAllowedList();
		}
    }
}
