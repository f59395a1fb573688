/*
 * Supplies a WebLogic principal validator as a UAMS module service. The module adds no state
 * beyond its base class. createService hands out a tracing subclass that logs entry and exit
 * around validate when the debug connectivity level is on. Validation accepts exactly the
 * principals that are UamsPrincipalImpl instances, and sign leaves principals unchanged.
 */
package mellano.uamsimpl.server.ejb.wl7.providers.authentication;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsPrincipalImpl;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.security.Principal;
import java.util.Hashtable;

import weblogic.security.spi.PrincipalValidator;

public class UamsPrincipalValidatorModule extends UamsAbstractModule{

	public UamsPrincipalValidatorModule(){
		super();
	}
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException{
		super.init(ctx, props);
	}

    public void terminate() throws UamsOperationException{
        super.terminate();
    }

    /**
     * The service handed out is always the tracing subclass, never the plain validator.
     */
    protected UamsService createService() throws UamsOperationException{
        return new TraceUamsPrincipalValidator();
    }
    
    protected class TraceUamsPrincipalValidator extends UamsPrincipalValidator {

            protected TraceUamsPrincipalValidator(){
                    super();
            }
            
            /**
             * Logs the principal, or the text "null" because Hashtable rejects null values, and
             * then delegates. The boolean result is boxed for the exit log.
             */
            public boolean validate(Principal p) throws SecurityException {
                    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                            Hashtable params = new Hashtable();
                            params.put("principal", (p==null?"null":p));
                            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
                    }
                    boolean returnObject = super.validate(p);
                    if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY)) {
                            Hashtable params = new Hashtable();
                            params.put("returnObject", new Boolean(returnObject));
                            DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
                    }
                    return returnObject;
            }
    }
    
    protected class UamsPrincipalValidator implements PrincipalValidator,  UamsService {
	
		public UamsPrincipalValidator(){
			super();
		}
		
		/**
		 * Only the type is checked. Any UamsPrincipalImpl, including a subclass, passes whatever
		 * its name, while null or a principal of another type, such as a WebLogic user, fails.
		 */
		public boolean validate(Principal principal)throws SecurityException {
			return principal instanceof UamsPrincipalImpl;
		}
	
		/**
		 * Adds no signature and reports success, so validate never depends on one.
		 */
		public boolean sign(Principal principal){
			return true;
		}
	
		/**
		 * Reports the principal type this validator handles, the same type validate accepts.
		 */
		public Class getPrincipalBaseClass(){
			return UamsPrincipalImpl.class;
		}
	}

}
