/*
 * Gathers the callback handler services named in configuration into an array and a name-keyed
 * table, and serves them through SecurityCallbackManagementService. init looks up each configured
 * name through the module context and skips names that resolve to null. It fails if two handlers
 * report the same getName. terminate clears both structures, and the inner service reads them at
 * call time.
 */
package mellano.uamsimpl.external.callback;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.external.callback.SecurityCallbackHandler;
import mellano.uams.external.callback.SecurityCallbackManagementService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SecurityCallbackManagementModule extends UamsAbstractModule
{
    public static final String PN_BACKEND_NAMES = "callback.names";
    
    protected SecurityCallbackHandler[] m_handlers = null;
    protected Hashtable m_byName = null;

    public SecurityCallbackManagementModule()
    {
    }
    
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
    throws UamsOperationException
    {
        super.init(ctx, props);
        
        // A missing property yields an empty array, so the module starts with no handlers.
        String[] lookupNames = props.getStringArray(PN_BACKEND_NAMES, new String[0]);
        List handlers = new ArrayList(lookupNames.length);
        m_byName = new Hashtable(lookupNames.length);
        SecurityCallbackHandler tmpHandler = null;
        
        for (int i=0; i < lookupNames.length; i++)
        {
           // Each looked-up service must implement SecurityCallbackHandler, otherwise the cast
           // throws ClassCastException.
           tmpHandler = (SecurityCallbackHandler)ctx.lookup(lookupNames[i]);
           if(tmpHandler != null)
           {
               handlers.add(tmpHandler);
               // Hashtable.put returns the previous value for the key, so a non-null result means
               // two services share a handler name; the exception ends init before m_handlers is
               // set. A null handler name would make put throw NullPointerException.
               if (m_byName.put(tmpHandler.getName(), tmpHandler) != null)
                   throw new UamsConfigurationException(
                       "Duplicate backend name: " + tmpHandler.getName());
           }
        }
        
        // Array order follows the configured name order, without the names whose lookup returned
        // null.
        m_handlers = (SecurityCallbackHandler[]) handlers.toArray(new SecurityCallbackHandler[handlers.size()]);
    }
    
    public void terminate() throws UamsOperationException 
    {
        super.terminate();
        m_handlers = null;
        m_byName = null;
    }
    
    @Override
    protected UamsService createService() throws UamsOperationException 
    {
        return new SecurityCallbackManagementImpl();
    }
    
    public class SecurityCallbackManagementImpl
        implements SecurityCallbackManagementService
    {
        public SecurityCallbackHandler[] getHandlers() 
        {
            // Returns the module's own array, which is null after terminate.
            return m_handlers;
        }
        
        public SecurityCallbackHandler getHandler(String name)
        {
            // Guards the lookup because Hashtable.get throws NullPointerException on a null key.
            if (name == null)
                return null;
                
            return (SecurityCallbackHandler)m_byName.get(name);
        }
        
        /**
         * The result has one slot per requested name, in the same order; an unknown or null name
         * leaves null in its slot, e.g. {"a", "x"} with only "a" registered gives {handlerA,
         * null}.
         */
        public SecurityCallbackHandler[] getHandlers(String[] names)
        {
            SecurityCallbackHandler[] handlers = new SecurityCallbackHandler[names.length];
            for (int i=0; i<handlers.length; i++)
                handlers[i] = getHandler(names[i]);
            
            return handlers;
        }
    }

}
