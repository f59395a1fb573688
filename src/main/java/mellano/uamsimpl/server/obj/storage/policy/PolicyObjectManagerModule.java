/*
 * Guards a delegating object manager with a chain of pluggable policies. init loads and
 * instantiates the configured policy classes once. For each operation, the service checks that the
 * module is active, then calls verify on every policy whose getPolicyEvents mask includes that
 * operation's event code, and only then delegates. A policy rejects an operation by throwing,
 * which stops the chain before storage is touched; objects returned by verify are ignored.
 */
package mellano.uamsimpl.server.obj.storage.policy;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsObject;
import mellano.uams.UamsObjectPolicy;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.obj.storage.DelegationObjectManagerModule;

/**
 * Object Manager Module that uses policy plugins to decide if an action
 * should be blocked or allowed.
 */
public class PolicyObjectManagerModule extends DelegationObjectManagerModule {

    /**
     * Configuration key whose string array lists fully qualified policy class names, in the order
     * they run.
     */
    protected static final String PN_POLICY_CLASSES = "policy.classes";

    /**
     * Holds one instance per configured class, in configuration order. It is empty when the key is
     * absent or empty, and the service loops then do nothing.
     */
    protected UamsObjectPolicy[] policies;

    
    public void init(
        UamsModuleManagmentContext moduleManager,
        UamsConfigProperties p)
        throws UamsOperationException {
        
        super.init(moduleManager, p);
      
        String[] policiesClasses = p.getStringArray(PN_POLICY_CLASSES, 
                                                    null); 
        if(policiesClasses == null || policiesClasses.length == 0){
            policies = new UamsObjectPolicy[0];
        }
        else {
            policies = new UamsObjectPolicy[policiesClasses.length];
        }
        int i = -1;
        try {
            // Each class needs a public no-argument constructor. Policies implementing
            // InitializableObjectPolicy receive the same properties as this module, so their own
            // keys sit alongside policy.classes.
            for (i = 0; i < policies.length; ++i){
                Class policyClass = Class.forName(policiesClasses[i]);
                UamsObjectPolicy policy = (UamsObjectPolicy)policyClass.newInstance();
                if(policy instanceof InitializableObjectPolicy){
                    ((InitializableObjectPolicy)policy).init(moduleManager, p);
                }
                policies[i] = policy;
            }
        }
        catch (Exception e) {
            // Any failure, from class loading to a policy's own init, is wrapped into
            // UamsOperationException naming the class at index i, and the module's init fails as a
            // whole.
            String msg = UamsException.getNestedMessage(
                "Policy " + policiesClasses[i] + "failed.", e );
                throw new UamsOperationException(msg);
        }
       
    }
    
    protected UamsService createService() {
        return new PolicyManagerService();
    }
    
    

    /**
     * Implements each ObjectManager call by verifying it with Policy
     * plugins and then delegating it.
     */
    protected class PolicyManagerService extends DelegationManagerService {
        protected PolicyManagerService() {
        }
        
        public UamsObject getObject(Object session, String name)
            throws UamsException
        {
            // The activity check comes before the policies, so an inactive module fails without
            // consulting them.
            PolicyObjectManagerModule.this.activeCheck();

            /* Run all policy rules */
            runPolicies(session, 8, null, null);

            // Get-event policies receive null for both objects, because nothing has been fetched
            // yet; a default onGetObject therefore returns null, which is discarded.
            return super.getObject(session, name);
        }

        public UamsEnumeration getObjects(
            Object session, 
            String filter,
            long max)
            throws UamsException
        {
            PolicyObjectManagerModule.this.activeCheck();
            
            /* Run all policy rules */
            runPolicies(session, 32, null, null);
            
            return super.getObjects(session, filter, max);
        }
        
        public UamsEnumeration getNames(
            Object session, 
            String filter,
            long max)
            throws UamsNotActiveException, UamsException
        {
            PolicyObjectManagerModule.this.activeCheck();
            
            /* Run all policy rules */
            runPolicies(session, 64, null, null);

            return super.getNames(session, filter, max);
        }
        
        public void addObject(
            Object session, 
            UamsObject object)
            throws UamsException
        {
            PolicyObjectManagerModule.this.activeCheck();
            
            /* Run all policy rules */
            runPolicies(session, 2, object, null);

            super.addObject(session,object);
        }

        public void setObject(Object session, UamsObject object)
            throws UamsException
        {
            // object must be non-null because its name is read to fetch the current version. That
            // fetch uses the inherited getObject, so get-event policies do not run for it.
            PolicyObjectManagerModule.this.activeCheck();

            /* Fetch old object */
            UamsObject oldObj = super.getObject(session, object.getName());

            /* Run all policy rules */
            runPolicies(session, 4, object, oldObj);

            // Delegation happens only if every set-handling policy returned normally.
            super.setObject(session, object);
        }

        public void removeObject(Object session, String name)
            throws UamsException
        {
            PolicyObjectManagerModule.this.activeCheck();
            
            /* The old object is fetched only once, and only if some
             * policy handles remove events.
             */
            
            /* Now we run all policies */
            UamsObject oldObj = null;
            // Example: a BlockObjectChangePolicy with mask 16 followed by a default
            // AbstractObjectPolicy subclass with mask 126. Both match 16, so the stored object is
            // fetched once for the first policy and reused for the second.
            int len = policies.length;
            for(int i = 0; i < len; ++i){
                
                if((16 & policies[i].getPolicyEvents()) != 0){
                    /* Check if we fetched object yet. */
                    if(oldObj == null){
                        // Fetched lazily, so removals with no remove-handling policy never read
                        // the stored object.
                        oldObj = super.getObject(session, name);
                    }
                    /* run policy */
                    policies[i].verify(session, null, oldObj, 16);
                }
                
            }
            
            // run the command
            super.removeObject(session, name);
        }

        /**
         * Runs every policy that handles the given event.
         */
        protected void runPolicies(
            Object session, 
            int eventId,
            UamsObject newObj,
            UamsObject oldObj)
            throws UamsException
        {
            /* Run all policy rules */
            int len = policies.length;
            // Policies run in array order. For example, 16 & 4 = 0 skips a remove-only
            // BlockObjectChangePolicy on set events, while 126 & 4 = 4 runs a default policy.
            for(int i = 0; i < len; ++i){
                
                if((eventId & policies[i].getPolicyEvents()) != 0){
                    // The return value of verify is dropped, so a policy can only allow or reject
                    // an operation, not substitute the object.
                    policies[i].verify(session, newObj, oldObj, eventId);
                }
            }
        }

    }

}
