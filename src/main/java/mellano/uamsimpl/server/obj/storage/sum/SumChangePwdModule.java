/*
 * Changes a user's password through Tuxedo services that are called over Jolt sessions borrowed
 * from a pool. init reads the service names, operator id, transaction mode, field prefix and id
 * mode from configuration and looks up the pool; the service object returned by getService reads
 * these module fields on every call. changeCredentials unwraps two password credentials into
 * changePassword, which first verifies the user and old password and only then calls the
 * change-password service through setNewCred. Verification in getSumUser runs a system-date
 * service and passes its date into the verify service on the same session. Each Jolt session is
 * returned in a finally block, and a positive ERR_COUNTER in a service's outputs becomes an
 * exception.
 */
package mellano.uamsimpl.server.obj.storage.sum;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.cred.UamsPasswordCredentialService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import bea.jolt.JoltMessage;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

import java.util.Hashtable;

/**
 * changePassword refuses to run unless the inherited isActive reports true, so activate must have
 * been called after init.
 */
public class SumChangePwdModule extends UamsAbstractModule {
	
	/**
	 * Each instance holds its own value, set by its own init. It is 'Y' or 'N' after
	 * init and null before, and both service calls dereference it.
	 */
	protected Byte useId = null;
	/**
	 * Sent as OPERATOR_ID and TRANSACTION_MODE on every Tuxedo request built in this class.
	 */
	protected byte transactionMode;
	protected int  operatorId;

	//Tuxedo service names and application id
	protected String 
		gnGtSystDtName = null,
		gnVerUserName = null,
		gnChgPassName = null,
		applicationId;

	/**
	 * Set by init and cleared by terminate; each getSumUser and setNewCred call takes its own
	 * individual session from it.
	 */
	protected JoltConnectionPool jPoolSec;
    /**
     * Prepended to every Tuxedo field name written or read here, except ERR_COUNTER in checkError.
     */
    protected String prefix ="";
	
	public SumChangePwdModule() 
	{
        super();
	}
   
    /**
	 * @see mellano.uams.module.UamsLifeCycle#init(UamsModuleManagmentContext,
	 *          UamsConfigProperties)
	 */
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
        prefix = props.getString("fieldprefix","");
		// With the default "79" this is 79; a configured value outside -128..127, such as "200",
		// throws NumberFormatException out of init.
		transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
        operatorId = props.getInt("operatorid",8267);
        applicationId = props.getString("appid","UAMS");
		gnGtSystDtName = props.getString("gtsystdt.servicename", "seGtSystDt00");
        if (gnGtSystDtName == null) {
            throw new UamsOperationException("GtSystDtName Tuxedo Service Name not defined");
        }

		gnVerUserName = props.getString("veruser.servicename", "seVerUser00");
        if (gnVerUserName == null) {
            throw new UamsOperationException("VerUserName Tuxedo Service Name not defined");
        }

		gnChgPassName = props.getString("chgpass.servicename", "seChgPass00");
        if (gnChgPassName == null) {
            throw new UamsOperationException("ChgPassName Tuxedo Service Name not defined");
        }
        
		// With no "jolt.pool.service" key the name passed to lookup is null; a null lookup result
		// stops init with UamsConfigurationException.
		jPoolSec = (JoltConnectionPool) ctx.lookup(props.getString(
				"jolt.pool.service", null));

		if (jPoolSec == null) 
			throw new UamsConfigurationException(
					"Failed to intialialize JOLT pool object");
        
        // 'Y' makes both verify and change requests identify the user by a numeric USERID, 'N' by
        // the USER_SHORT_NAME string.
        if (props.getBoolean("useid",false)) useId = new Byte((byte)'Y');
        else                                useId = new Byte((byte)'N');
       
        
	}
    
    
	/**
	 * @see mellano.uams.module.UamsLifeCycle#introduce()
	 */
	public UamsModuleDescriptor introduce() {
		return null;
	}

	public void activate() throws UamsOperationException {
		super.activate();
	}

	/**
	 * @see mellano.uams.module.UamsLifeCycle#terminate()
	 */
	public void terminate() throws UamsOperationException {
		jPoolSec = null;
	}

	public UamsService getService() {
		// A new service object is built for each call; it keeps no state of its own and reads the
		// module's fields.
		return new SumPasswordService();
	}

	protected class SumPasswordService
		implements UamsPasswordCredentialService {

	 
		public SumPasswordService() {
		}

        	public void changeCredentials(Object session, 
            	                              String userid, 
                	                      UamsCredential oldCred, 
                        	              UamsCredential newCred) throws UamsSecurityException,
			UamsNotFoundException,
			UamsVerificationException,
			UamsOperationException{
            // Both credentials must be password credentials; if either is not,
            // UamsVerificationException is thrown before any Tuxedo call is made.
            if (!(newCred instanceof UamsPasswordCredential)) {
				throw new UamsVerificationException( "Can not change password to not password credentials.");
			}
            if (!(oldCred instanceof UamsPasswordCredential)) {
				throw new UamsVerificationException( "Can not change password to not password credentials.");
			}
            this.changePassword(session,userid,((UamsPasswordCredential)oldCred).getPassword(),
            	((UamsPasswordCredential)newCred).getPassword());
            }

		public void changePassword(Object session, 
									String userid,
									String oldPwd,
									String newPwd)

				throws  UamsSecurityException,
						UamsNotFoundException,
						UamsVerificationException,
						UamsOperationException 
			{//1. retrive sum user information from sun
     		        // Checked before any session is taken, so an inactive module makes no Tuxedo
     		        // call.
     		        if (!isActive()) {
				throw new UamsNotActiveException();
			}
     		        byte userValidInd = 'N';
			byte passValidInd = 'N';
         	        JoltRemoteService gnVerUser = null;
            try {
			    gnVerUser = getSumUser(oldPwd, userid);
			}
			catch (UamsException ue){
			// Any failure inside getSumUser is logged under the userid and rethrown as
			// UamsOperationException carrying only the original message.
			DebugLog.log(userid, ue);
			throw new UamsOperationException(ue.getMessage());
			}
                        // A missing indicator reads as ' ', which is not 'Y', so only an explicit
                        // 'Y' from the service lets the change go ahead.
                        userValidInd = gnVerUser.getByteDef(prefix+"USERVALIDIND", (byte) ' ');
                 
			passValidInd = gnVerUser.getByteDef(prefix+"PASSVALIDIND", (byte) ' ');
			// The user check comes first, so an unknown user is reported as not found rather than
			// as a wrong password.
			if (userValidInd != 'Y') 
				throw new UamsNotFoundException("User is not valid");
		
			if (passValidInd != 'Y') 
				throw new UamsVerificationException("Not valid password");

         // Reached only when both indicators are 'Y'; the change runs on a second pooled session,
         // separate from the one used for verification.
         try {
			 setNewCred(newPwd,userid);  		
		     }
			 catch (UamsVerificationException ve) {
				 throw ve;		
		      }
		 catch (UamsOperationException oe) {
			 throw oe;
		   }
		}
		
	 
		/**
		 * @throws UamsOperationException 
		 * @throws UamsVerificationException 
		 */
		public UamsCredential createPasswordCredential(Object session, 
															String password)
				throws UamsSecurityException, UamsVerificationException, UamsOperationException {
			// Both createPasswordCredential overloads return null without contacting Tuxedo.
			return null;
		}

		public UamsCredential createPasswordCredential(Object session, 
																	String password,
																	long expiration)
				throws UamsSecurityException, UamsVerificationException, UamsOperationException {
			return null;
		}

		public boolean validatePassword(
				Object session, 
				String userid,
				String oldPwd, 
				String newPwd) 
			throws	UamsSecurityException, 
					UamsNotFoundException,
					UamsOperationException {
				// Accepts every input; the old password is only checked in changePassword through
				// the verify service.
				return true;
		 }
		/**
		 * Runs the system-date service and then the verify service on one pooled session and
		 * returns the verify service object, whose outputs the caller reads after the session has
		 * already been released in the finally block.
		 */
		public JoltRemoteService getSumUser(String pwd, String name)  throws UamsException {
		    	 
			String sysDate = null;
	    		JoltSession joltS = null;
                        boolean delOnRelease;
            			// get a new jolt session using jolt pool
            			try 
            			{
              				// If the pool throws, the cause's message is wrapped in UamsException
              				// and there is nothing to release yet.
              				joltS = (JoltSession) jPoolSec.getIndividualResource();
              				// Stays true until a Tuxedo call has completed, so a session whose
              				// call threw is released with true.
              				delOnRelease = true;
            			} 
            			catch (Exception e) 
            			{
              				throw new UamsException(
                  			"SunManagerImpl error: failed to get Jolt session: " + e.getMessage());
            			}
				JoltRemoteService gnVerUser;
	
				try
				{
					JoltRemoteService gnGtSystDt;
	    				//-------------------
	    				//  gnGtSystDt
					try 
					{
		  				// Both service objects are built before either is called, so an
		  				// unavailable verify service fails before the date call is made.
		  				gnGtSystDt = 
		      					new JoltRemoteService(gnGtSystDtName, joltS);
	    			
		                 		gnVerUser =
							new JoltRemoteService(gnVerUserName, joltS);
					} 
					catch (Exception e) 
					{
	      					throw new UamsException(
		  					"SumManagerImpl error: security environment service(s) not avaliable");
					}
	
					try 
					{
	    					// prepare input fields
						try {
			 				// A NoSuchFieldError from these two adds is swallowed, so the date
			 				// call goes ahead without them.
			 				gnGtSystDt.addInt(prefix+"OPERATOR_ID", operatorId);
			 				gnGtSystDt.addByte  (prefix+"TRANSACTION_MODE", transactionMode);
                        			}
                        			catch (NoSuchFieldError nsfe) { 
		         		}
			 			// Call the gnGtSystDt service
			 				JoltMessage inputs = gnGtSystDt.getInputs();
			 				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
							"Calling Tuxedo service: "+ gnGtSystDt.getName(), inputs == null ? new Hashtable() : inputs.getHashTable());
			 				// A null argument calls the service with no JoltTransaction.
			 				gnGtSystDt.call(null);
			 				JoltMessage outputs = gnGtSystDt.getOutputs();
			 				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
			 						"Tuxedo service successful: "+ gnGtSystDt.getName(), 
			 								outputs == null ? new Hashtable() : outputs.getHashTable());
			 				// Once this call returns, the flag is cleared; it is set again before
			 				// the verify call.
			 				delOnRelease = false;
					}
					catch (Exception e) 
					{
		  				throw new UamsException(
			      				"SunManagerImpl error: Tuxedo service gnGtSystDt failed");
					} 
					// Placed outside the catch so its exception propagates as it is instead of
					// being rewrapped as a "gnGtSystDt failed" message.
					checkError(gnGtSystDt);
	
					// If SYSTEM_DATE is absent, the empty string is sent as RUN_DATE to the verify
					// service.
					sysDate = gnGtSystDt.getStringDef(prefix+"SYSTEM_DATE", "");
				try 
				{
					delOnRelease = true;
		 			// Prepare input fields
					gnVerUser.addInt(prefix+"OPERATOR_ID", operatorId);
					gnVerUser.addByte  (prefix+"TRANSACTION_MODE", transactionMode);
					gnVerUser.addString(prefix+"RUN_DATE", sysDate);
					gnVerUser.addByte  (prefix+"USEID", useId.byteValue());
					gnVerUser.addString(prefix+"USERPASSWORD", pwd);
		 			// For example, with useid on and name "1042", USERID 1042 is sent; with useid
		 			// on and name "jsmith", parseInt throws NumberFormatException before the call.
		 			if (useId.byteValue()=='Y') 
						gnVerUser.addInt(prefix+"USERID", Integer.parseInt(name));
		 			else 
						gnVerUser.addString(prefix+"USER_SHORT_NAME", name);
					// Call the gnVerUser service
					JoltMessage inputs = gnVerUser.getInputs();
					// loggableInputs removes the password field from the logged copy; the date
					// request is logged unfiltered because it carries no password.
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE,
                                    "Calling Tuxedo service: "+ gnVerUser.getName(), loggableInputs(inputs));	
					gnVerUser.call(null);
		 			JoltMessage outputs = gnVerUser.getOutputs();
		 			DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE,
                                    "Tuxedo service successful: "+ gnVerUser.getName(), outputs == null ? new Hashtable() : outputs.getHashTable());	
		 			delOnRelease = false;
				}
				catch (NumberFormatException nfe) {
					// The parse failure happens before the service is called, so the session is
					// released with false, as after a successful call, and only the parse message
					// is kept.
					delOnRelease = false;
		 			throw new UamsException(nfe.getMessage());
				}
				catch (Exception e) 
				{
	  				throw new UamsException(
		      			"SunManagerImpl error: Tuxedo service gnVerUser failed");
				}
				// Still inside the outer try, so the session is released by the finally block even
				// when this throws.
				checkError(gnVerUser);
				}
					finally
					{
		  				jPoolSec.releaseResource(joltS, delOnRelease);
					} 
        	      return gnVerUser;

		} 	
		/**
		 * Sends the new password to the change service on its own session, then rejects the change
		 * if the service reports that the password was used before.
		 */
		public void setNewCred(String pwd , String user) 
				throws UamsVerificationException, UamsOperationException {
	    	         byte passExstInd;
          	         JoltSession joltS = null;
                         boolean delOnRelease;
            		 // get a new jolt session using jolt pool
            		 try 
            		 {
              			joltS = (JoltSession) jPoolSec.getIndividualResource();
              			delOnRelease = true;
            		 } 
            		 catch (Exception e) 
            		 {
              			throw new UamsOperationException(
                  				"SunManagerImpl error: failed to get Jolt session: " + e.getMessage());
            		 }
			 JoltRemoteService gnChgPass;
	  		//---------------------------
	  		//  gnChgPass
	  		try 
	  		{
        			gnChgPass = 
        	    		new JoltRemoteService(gnChgPassName, joltS);
	  		} 
	  		catch (Exception e) 
	  		{
		      // Construction happens outside the later try/finally, so the session is released
		      // here with the flag still true before the exception is thrown.
		      jPoolSec.releaseResource(joltS, delOnRelease);
		      throw new UamsOperationException(
			  		"SunManagerImpl error: security environment "+
			    	"service gnChgPass not avaliable");
	  		}
	
          		try 
	  		{
              		// prepare input fields
					gnChgPass.addInt(prefix+"OPERATOR_ID", operatorId);
                    gnChgPass.addByte  (prefix+"TRANSACTION_MODE", transactionMode);
              		gnChgPass.addByte  (prefix+"USEID", useId.byteValue());
              		gnChgPass.addString(prefix+"USERPASSWORD",pwd);

              		// A non-numeric user with useid on makes parseInt throw; the catch below turns
              		// it into a "gnChgPass failed" UamsOperationException and the session is
              		// released with true.
              		if (useId.byteValue()=='Y') gnChgPass.addInt(prefix+"USERID", Integer.parseInt(user));
              		else gnChgPass.addString(prefix+"USER_SHORT_NAME", user);
                     		// Call the gnChgPass service
				JoltMessage inputs = gnChgPass.getInputs();
				DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE,
                                    "Calling Tuxedo service: "+ gnChgPass.getName(), loggableInputs(inputs));	
              			gnChgPass.call(null);
		 		JoltMessage outputs = gnChgPass.getOutputs();
		 		DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_OBJECT_STORAGE,
                                    "Tuxedo service successful: "+ gnChgPass.getName(), outputs == null ? new Hashtable() : outputs.getHashTable());	
		 		delOnRelease = false;
           		}
           		catch (Exception e) 
           		{
			 		throw new UamsOperationException(
                 				"SunManagerImpl error: Tuxedo service gnChgPass failed");
           		}
			finally 
			{
           			// The session goes back to the pool before the outputs are checked; the checks
           			// below read values already held by gnChgPass.
           			jPoolSec.releaseResource(joltS, delOnRelease);
	  		} 

           		try 
           		{
              		// A positive ERR_COUNTER raises UamsOperationException before the reuse
              		// indicator is examined.
              		checkError(gnChgPass);
           		}
           		catch (UamsOperationException ue)
           		{
               		throw ue;
           		}
           		// Defaults to 'Y', so a missing PASSEXSTIND is treated as a reused password and
           		// rejected; only an explicit value other than 'Y' accepts the change.
           		passExstInd = gnChgPass.getByteDef(prefix+"PASSEXSTIND", (byte) 'Y');
           		if (passExstInd == 'Y') {
		 		throw new UamsVerificationException(
              			"SumManagerImpl error: new credentials for user "+
			 			user + " were in use before.");
        	   	}
			} 
		/**
		 * Works on a copy, so the message that is sent keeps its password; with prefix "X_", the
		 * key "X_USERPASSWORD" is dropped from the logged table.
		 */
		private Hashtable loggableInputs(JoltMessage inputs) {
			if (inputs == null) return new Hashtable();
			Hashtable fields = new Hashtable(inputs.getHashTable());
			fields.remove(prefix+"USERPASSWORD");
			return fields;
		}

		/**
		 * 
		 * @throws UamsOperationException if the service reported errors
		 */
		private void checkError(JoltRemoteService service) 
				throws UamsOperationException 
		{
			// Read without the prefix; when the field is absent it defaults to 0 and the call
			// counts as successful.
			int errCounter = service.getIntDef("ERR_COUNTER",0);

			if (errCounter > 0)
			{
				throw new UamsOperationException(
					"SumManagerImpl: unexpected error executing "+
                    service.getName()+
					" service.");
		
			}
		}

	}
}
