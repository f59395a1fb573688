package mellano.uamsimpl.server.login.step.auth;

import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.credentials.pwd.PwdGenerator;
import mellano.uamsimpl.shared.credentials.pwd.PwdVerifier;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Trusted input authentication module.
 * 	generates user credential for user not exist in SS.
 */
public class TrustedInputExtenderModule extends TrustedInputStepModule {
	/** module initialization. */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		super.init(ctx, props);
	}
	
	
	/** create service. */
	protected UamsService createService() {
		return new TrustedInputExtender();	
	}
	
	/** module termination. */
	public void terminate() throws UamsOperationException {
		super.terminate();
	}
	
	/**
	 * TrustedInput login step.
	 */
	protected class TrustedInputExtender extends TrustedInputStepModule.TrustedInputStep {
		protected TrustedInputExtender() {}
		
		protected UamsUser getUser(String name,Hashtable ht) throws UamsException {
			// get user object
			UamsUser user = null;
			try {
				user = (UamsUser)manager.getObject(m_secret,name);		
			}catch(UamsNotFoundException nfe){
				// user not found generate one
				int userType = factory.getTypeId(UamsUser.class.getName());
				// create new user object
				user = (UamsUser)factory.newObject(m_secret,name,new UamsObjectHashtableSpec(new Hashtable()),userType);
				
				// generate password for user
				PwdVerifier pwdVer = new PwdVerifier(4,240,0,0,0,0,false,0,new BitSet(4),new HashMap(),null);
				PwdGenerator pwdGen = new PwdGenerator(pwdVer);
				
				String pwd = pwdGen.GeneratePassword(user);
				
				// set password on user
				user.setCredentials(new UamsPasswordCredential(pwd,0));
				user.setExpiration(0);
				
				// set user to SS
				manager.addObject(m_secret,user);
				
				user = (UamsUser)manager.getObject(m_secret,name);		
			}
			return user;
		}
	}
}
