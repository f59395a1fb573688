package mellano.uamsx.acm.client.login.interactive;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.client.login.LoginInputData;
import mellano.uamsimpl.client.login.interactive.PromptDataCollectorModule;
import mellano.uamsx.acm.shared.login.EnvironmentsAdditionalData;

import java.util.Hashtable;

/***********************************************************************
 * Module :  Prompt data collector module
 * File :  PromptACMDataCollectorModule.java 
 ***********************************************************************
 * Description:
 * <p>
 * This Module overrides the PromptDataCollectorModule to support
 * multiple user environments configured at the authentication infrastructure.
 * </p>
 */
public class PromptACMDataCollectorModule extends PromptDataCollectorModule {
     /**
     * Property Name for the application id.
     */
    public static final String PN_APPLICATION_ID                = "application.id";
    
    /**
     * Application id 
     */
    protected String applicationId = null;
    
    /**
     * Init the DataCollectorModule
     * Obtains the application id from the config property. 
     * @param mngCtx The module managment context
     * @param props The configuration properties
     * @exception UamsOperationException if cannot init the module 
     */
    public void init(UamsModuleManagmentContext mngCtx, UamsConfigProperties props)
        throws UamsOperationException {
        // The base module is initialized before the id is read, so base setup is not skipped.
        super.init(mngCtx, props);

        // The id stays null when the property is absent, and both collectors then leave the login
        // data without an "appId" entry.
        applicationId = props.getString(PN_APPLICATION_ID, null);
    }
    
	/**
	 * Creates the PromptDataCollector service
	 * @return PromptACMDataCollector
	 */
	protected UamsService createService()
	{
		return new PromptACMDataCollector();
	}


	/**
	 * PromptACMDataCollectorModule collector service
	 */
	protected class PromptACMDataCollector extends PromptCollector {

	    /**
	     * initialize the PromptACMDataCollector
	     */
	    protected PromptACMDataCollector()
	    {
	        super();
	    }
	    
		/**
		 * Check if the SP response type is known. 
		 * Supported EnvironmentsAdditionalData in addition to the base class.
		 * @param rsp the loginSP response
		 * @return boolean true if the response type is supported else false
		 */
	    protected boolean checkKnownResponseTypes(UamsLoginSPResponse rsp) 
	    {
	        Object o = rsp.getInteractionData();
	        
	        // All base response types stay accepted. An environment list is one extra accepted
	        // type.
	        return super.checkKnownResponseTypes(rsp) || o instanceof EnvironmentsAdditionalData;
	    }
	    
	    /**
	     * Create an empty UamsLoginInputData for the sendLogin method
	     * Adds the application id into the input data, if it exists 
	     * @return UamsLoginInputData The UamsLoginInputData to be used for the sendLogin method
	     * @exception UamsOperationException if cannot satisfy the request
	     */		
		public UamsLoginInputData collectLoginData()
			throws UamsOperationException {

            UamsLoginInputData inData = super.collectLoginData();

            // With no configured id, the base data is returned as it is.
            if (applicationId == null) {
                return inData;
            }
            
            Hashtable h = inData.getIndata();
            // If the base data has no map, it is rebuilt with the same fields around a fresh map,
            // so there is a map to hold the id.
            if (h == null) {
                h = new Hashtable();
                inData = new LoginInputData(inData.getName(), inData.getCredential(), inData.getTarget(), inData.getRequestedFlags(),inData.getClientHost(),inData.getAccessPointHost(),h);
            }
            
            inData.getIndata().put("appId", applicationId);

			return inData;
		}

	    /**
	     * Reuses or creates the necessary LoginInputData based on the given response information
	     * Adds the application id into the input data, if it exists 
	     * @param rsp - the LoginSP response
	     * @return UamsLoginInputData The UamsLoginInputData to be used for the sendLogin method
	     * @exception UamsOperationException if cannot satisfy the request
	     */
		public UamsLoginInputData collectLoginData(UamsLoginSPResponse rsp)
			throws UamsOperationException {
		
		 	UamsLoginInputData lDat  = super.collectLoginData(rsp);
	        if (lDat != null) {
                // The id is added only when the base result already carries a map. Unlike the
                // no-argument method, no map is created here.
                if ((applicationId != null) && (lDat.getIndata() != null)) {
                    lDat.getIndata().put("appId", applicationId);
                }
                return lDat;
            }
			
		    Object o = rsp.getInteractionData();
			// A response that is neither a base type nor an environment list yields null.
			if (!(o instanceof EnvironmentsAdditionalData)) 
				return null;
			
			EnvironmentsAdditionalData envData = (EnvironmentsAdditionalData)o;

			String[] envs = envData.getEnvironments();

			String env = null;
            System.out.println("Avalable environments: ");
            // Each environment is listed with its zero-based index, e.g. "0) A", "1) B".
            for (int i=0; i<envs.length; i++) 
                System.out.println("\t" +i+ ") " + envs[i]);
            try {
                // Any failure while asking is printed and rethrown as UamsOperationException with
                // the nested message.
                env = askQuestion("Select login environment", true, envs);
            }
            catch (Exception ex) {
                String msg = UamsException.getNestedMessage("failed: ", ex);
                System.out.println(msg);
                throw new UamsOperationException(msg);
            }
            
            Hashtable h = new Hashtable(1);
            h.put(EnvironmentsAdditionalData.SELECTED_USER_ENV_KEY, env);
			// Name, credential and target are null and the flags are 0. Only the selected
			// environment is sent, with localHost as both client and access point host.
			UamsLoginInputData inData = new LoginInputData(null, null, null, 0L, localHost, localHost, h);
			return inData;
		}
	}
}
