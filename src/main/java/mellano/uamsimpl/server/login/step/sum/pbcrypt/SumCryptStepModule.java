/*
 * Copies the login credential, and when asked a replacement credential, into shared state as plain
 * strings under "cryp.pwd" and "cryp.new.pwd" for later login steps. It acts only when "cryp.flag"
 * is true; otherwise login returns status 1 without touching the shared state.
 */
package mellano.uamsimpl.server.login.step.sum.pbcrypt;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsService;
import mellano.uams.UamsVerificationException;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.server.sum.storage.SumCredential;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;

import java.util.Hashtable;

public class SumCryptStepModule extends AbstractStepModule
{
	/**
	 * The field starts as false, but init replaces it with "cryp.flag", which defaults to true
	 * there.
	 */
	protected boolean useEncr = false;

	public SumCryptStepModule()
	{
		super();
	}
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		super.init(ctx, props);
		useEncr = props.getBoolean("cryp.flag", true);
	}


	protected UamsService createService()
	{
		return new SumCryptStep();
	}

	public void terminate()
		throws UamsOperationException
	{
		super.terminate();
	}

	protected class SumCryptStep
		extends AbstractStepModule.AbstractStep
	{
		protected SumCryptStep()
		{
			super();
		}

		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data)
		{
			if( useEncr == true) {
				UamsCredential cred = data.getCredential();
				UamsCredential newCredential = null;
				try {
					getSharedState(ctx).put("cryp.pwd", getCrypCred(cred));
				} catch (UamsException ue) {
					return new SPResponse(setStatus(ctx, 3),ue);
				}

				// Bit 1 of the requested flags asks for a credential change. The new credential is
				// taken either as the in-data itself or as the "new_credential" entry of Hashtable
				// in-data; any other in-data leaves it null and fails with status 3.
				if( ( data.getRequestedFlags() & 1L ) != 0 ) {
				    Object in_data = data.getIndata();
				    if( in_data instanceof UamsCredential) {
				    	newCredential = (UamsCredential)in_data;
				    }
					if( in_data instanceof Hashtable ){
					   Hashtable ht = (Hashtable)in_data;
					   // A value under "new_credential" that is not a UamsCredential throws
					   // ClassCastException here, and it is not caught.
					   newCredential = (UamsCredential)ht.get("new_credential");
					}
					if( newCredential == null) {
					   DebugLog.log(data.getName(), this,"login", "FAILED : Credential flag was set but no new credential supplied");
					   return new SPResponse(setStatus(ctx, 3),
								  new UamsVerificationException("Credential flag was set but no new credential supplied."));
					}
					try {
						getSharedState(ctx).put("cryp.new.pwd", getCrypCred(newCredential));
					} catch (UamsException ue) {
						return new SPResponse(setStatus(ctx, 3),ue);
					}
				}
			}
			return new SPResponse(setStatus(ctx, 1), null);
		}
		/**
		 * Password credentials give their password. Any other credential is cast to SumCredential,
		 * so a different credential type throws ClassCastException instead of a UamsException.
		 */
		private String getCrypCred(UamsCredential cred) throws UamsException
		{
			String credStr = null;
			if (cred instanceof UamsPasswordCredential) {
				credStr = ((UamsPasswordCredential)cred).getPassword();
			}
			else {
				credStr = ((SumCredential)cred).getCredentialString();
			}
			return credStr;
		}
	}
}
