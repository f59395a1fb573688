/*
 * Supplies an authorization service that grants every access request and gives the same protected
 * or unprotected answer for every resource, as set by one configuration flag. Each decision
 * expires one day after it is made. Each resource it creates is a fixed one named "DummyResource",
 * whatever spec is given.
 */
package mellano.uamsimpl.shared.dummy;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsAuthorizationService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.obj.UamsResource;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.authz.pdp.UamsAccessContextImpl;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;
import mellano.uamsimpl.shared.obj.impl.UamsResourceImpl;

/**
 * Authorization service dummy module.
 * The module always allows access.
 */
public class UamsAuthorizationDummyModule extends UamsAbstractModule {

    /**
     * Configuration key whose boolean value becomes the answer to isProtectedResource; it defaults
     * to false.
     */
    private static String PN_IS_DUMMY_RESOURCE_PROTECTED = "is.dummy.resource.protected";

    /**
     * If false all resources are not protected
     * If true all resources are protected   
     */
    private static boolean dummyResourceProtected;


    

    /**
     * @see UamsAbstractModule#init(
     *      UamsModuleManagmentContext, UamsConfigProperties)
     */
    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws  UamsOperationException   {
        
        super.init(ctx, props);
        
                                    
        // The flag is static, so it is shared by all instances of this module, and the last one
        // initialised sets it for all of them.
        dummyResourceProtected = 
            props.getBoolean(PN_IS_DUMMY_RESOURCE_PROTECTED, false);
    }
    




    /**
     * @see abstract method UamsAbstractModule.createService()
     */
    protected UamsService createService() {
        return new UamsAuthorizationDummyImpl();
    }



    //Inner class implementing the service interface -----------------
    protected class UamsAuthorizationDummyImpl implements UamsAuthorizationService {


        /**
         * Grants access for one day.
         * @see mellano.uams.authz.pdp.UamsAuthorizationService#checkAccess(UamsAuthorizationContext)
         */
        public UamsAuthorizationResult checkAccess(UamsAuthorizationContext authzCtx) throws UamsSecurityException, UamsException {

            // 24*60*60*1000 is 86,400,000 milliseconds, one day, which fits in an int before it is
            // added to the long current time. The context passed in is never read.
            UamsAuthorizationResultImpl result = new UamsAuthorizationResultImpl(
                                                     1,
                                                     System.currentTimeMillis() + 24*60*60*1000,
                                                     true,
                                                     new UamsAccessContextImpl()
                                                     );
            return result;
        }




        /**
         * @see mellano.uams.authz.pdp.UamsAuthorizationService#isProtectedResource(java.lang.Object, UamsResource)
         */
        public boolean isProtectedResource(Object session, UamsResource resource) 
            throws UamsSecurityException, UamsException {
            //same answer for all resources, as configured
            return dummyResourceProtected;
        }



      
        /**
         * Create authorization resource. 
         * @see mellano.uams.authz.pdp.UamsAuthorizationService#newResourceInstance(java.lang.Object, UamsObjectSpec)
         */
        public UamsResource newResourceInstance(Object session, UamsObjectSpec spec)
            throws UamsSecurityException, UamsException {
            // Ignores the session and the spec, returning a new resource with the same name on
            // each call.
            return new UamsResourceImpl("DummyResource");
        }

    }

}
