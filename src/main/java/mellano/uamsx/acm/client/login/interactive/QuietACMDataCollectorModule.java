package mellano.uamsx.acm.client.login.interactive;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.client.login.interactive.QuietDataCollectorModule;
import mellano.uamsx.acm.shared.login.EnvironmentsAdditionalData;

import java.util.Hashtable;

/***********************************************************************
 * Module :  Quiet data collector module
 * File :  QuietACMDataCollectorModule.java 
 ***********************************************************************
 * Description:
 * <p>
 * This Module overrides the QuietDataCollectorModule to support
 * multiple user environments configured at the authentication infrastructure.
 * </p>
 */
public class QuietACMDataCollectorModule extends QuietDataCollectorModule {

    /**
     * Property Name for the login environment. 
     */
    public static final String  PN_ENVIRONMENT             = "environment";
    

    /**
     * Property Name for the application id.
     */
    public static final String PN_APPLICATION_ID                = "application.id";
    
    protected String applicationId = null;
    
     /**
     * 
     * Selected login environment 
     */
    protected String m_env = null;
    

    /**
     * initialize the QuietACMDataCollectorModule
     */
    public void init(UamsModuleManagmentContext mngCtx, UamsConfigProperties props)
        throws UamsOperationException {
        // The base init runs before the module's own properties are read.
        super.init(mngCtx, props);

        applicationId = props.getString(PN_APPLICATION_ID, null);
        // This is the module-level default environment and may be null. getEnvironment falls back
        // to it.
        m_env = props.getString(PN_ENVIRONMENT, null);
    }
    
    /**
     * Creates the QuietDataCollector service
     * @return QuietACMDataCollector
     */
    protected UamsService createService()
    {
        return new QuietACMDataCollector();
    }


    /**
     * QuietDataCollectorModule collector service
     */
    protected class QuietACMDataCollector extends QuietCollector {
        
        /**
         * initialize the QuietACMDataCollector
         */
        protected QuietACMDataCollector()
        {
            super();
        }
        
        /**
         * Check if the SP response type is known. 
         * Only EnvironmentsAdditionalData is supported.
         * @param rsp the loginSP response 
         * @return boolean true if the response type is supported else false
         */
        protected boolean checkKnownResponseTypes(UamsLoginSPResponse rsp)
        {
            Object o = rsp.getInteractionData();
            // Unlike the prompt collector, base response types are not accepted here, so
            // collectLoginData(rsp) rejects any other type.
            return (o instanceof EnvironmentsAdditionalData) ;
        }
        
        /**
         * Reuses or creates the necessary UamsLoginInputData based on the configuration
         * Adds the configured application id into the UamsLoginInputData, if it exists
         * @return UamsLoginInputData containing the required data to be sent to the UAMS Login SP
         * @exception UamsOperationException if the configured properties are not enough or valid to login
         */
        public UamsLoginInputData collectLoginData()
            throws UamsOperationException {

            UamsLoginInputData inData = super.collectLoginData();

            // With no configured id, the base data is returned as it is.
            if (applicationId == null) {
                return inData;
            }
            
            Hashtable h = inData.getIndata();
            // A missing map is replaced with a new one. An existing map is modified in place.
            if (h == null) {
                h = new Hashtable();
            }
            
            h.put("appId", applicationId);
            
            // A new LoginInputData is always returned once an id is configured, even when the base
            // data already had a map.
            return new LoginInputData(inData.getName(), inData.getCredential(), inData.getTarget(), inData.getRequestedFlags(),inData.getClientHost(),inData.getAccessPointHost(),h);
        }

        /**
         * Reuses or creates the necessary LoginInputData based on the provided response
         * @param rsp - the LoginSP response 
         * @return LoginInputData required to be sent to the LoginSp
         * @exception UamsOperationException
         */
        public UamsLoginInputData collectLoginData(UamsLoginSPResponse rsp) 
        throws UamsOperationException {
            // The type is checked before the base call, so an unknown response fails with an
            // exception instead of returning null.
            if (!checkKnownResponseTypes(rsp)) {
                throw new UamsOperationException("Unknown LoginSP response type");
            }

            UamsLoginInputData lDat  = super.collectLoginData(rsp);
            if (lDat != null) {
                if ((applicationId != null) && (lDat.getIndata() != null)) {
                    lDat.getIndata().put("appId", applicationId);
                }
                return lDat;
            }
            
            Object o = rsp.getInteractionData();
            
            // This cast cannot fail, because the check at the top of the method accepts only
            // EnvironmentsAdditionalData.
            EnvironmentsAdditionalData envData = (EnvironmentsAdditionalData)o;
            String[] envs = envData.getEnvironments();
            String env = null;
            boolean notFound;
            
            try {
                env = getEnvironment();
                notFound = true;
                // The linear search stops at the first exact, case-sensitive match. An empty list
                // leaves notFound true, which makes the login fail.
                for (int i=0; i<envs.length && notFound; i++) {
                    notFound = !env.equals(envs[i]); 
                }
            }
            catch (UamsNotFoundException e) {
                // A missing environment property surfaces as UamsOperationException with the
                // nested message.
                throw new UamsOperationException(UamsException.getNestedMessage(null, e));
            }
            
            // The configured environment must be one the login SP offered. Otherwise the login is
            // rejected.
            if (notFound) {
                    throw new UamsOperationException("Illegal configured environment " + env);
            }
                
            Hashtable h = new Hashtable(1);
            h.put(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY, env);
            UamsLoginInputData inData = new LoginInputData(null, null, null, 0L, localHost, localHost, h);
            return inData;
        }
        
        
        /**
         * Reads the login environment from the properties, using the
         * module configured environment as the default value.
         * @return String The configured environment
         * @exception UamsNotFoundException if the property is not found
         */
        private String getEnvironment() 
            throws UamsNotFoundException {
            // The module-level environment serves as the default value. The javadoc says a missing
            // property raises UamsNotFoundException.
            return getProperty(PN_ENVIRONMENT, m_env);
        }

    }
}
