/*
 * Reads a "use_id" security parameter from a configured Tuxedo service over a pooled Jolt session,
 * and puts its first byte into the login step's shared state under "sec.use.user.id". init reads
 * the service name, operator id, transaction mode and the pool. When per-user reading is off,
 * activate calls the service once and caches the byte in useIdValue; each login then copies that
 * cached value. When per-user reading is on, each login queries the service again. callSeGtSecPrm
 * borrows and releases the session, and checkError turns errors reported by the service into
 * exceptions.
 */
package mellano.uamsimpl.server.login.step.sum.param;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import bea.jolt.JoltMessage;
import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

import java.util.Hashtable;

public class SumParamStepModule extends AbstractStepModule {

	/**
	 * Name of the Tuxedo service that is queried for security parameters; init falls back to
	 * "seGtSecPrm00" when it is not configured.
	 */
	protected  String seGtSecPrmName;
	protected  JoltConnectionPool jPoolSec;
	protected  String prefix = "";
	/**
	 * When true, every login calls the service itself; when false, activate calls it once and
	 * login reuses useIdValue.
	 */
	protected  boolean readSecPrmForEachUser = false;
	protected  int operatorId;
	protected  byte transactionMode;
	/**
	 * Cached first byte of the use_id value; zero means no usable value was found, and activate
	 * treats that as a failure.
	 */
	protected  byte useIdValue;
	protected static final String SEC_PARAM_SECTION_LOGIN = "login";
	protected static final String SEC_PARAM_NAME_USE_ID = "use_id";

	public SumParamStepModule() {
		super();
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		super.init(ctx, props);
		seGtSecPrmName = props.getString("segtsecprm.servicename", "seGtSecPrm00");
		if( seGtSecPrmName == null ) {
			throw new UamsOperationException("seGtSecPrm Tuxedo Service Name not defined");
		}
		prefix = props.getString("fieldprefix", "");

		readSecPrmForEachUser = props.getBoolean("segtsecprm.for.each.user", false);
		// Byte.parseByte accepts only -128..127, so the default "79" becomes 79; a value that is
		// not numeric or is out of range throws NumberFormatException, which is not wrapped here.
		transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
		operatorId = props.getInt("operatorid", 8267);

		// The pool is found by the name in "jolt.pool.service"; if the lookup returns null, init
		// fails just below.
		jPoolSec = (JoltConnectionPool)ctx.lookup(
			props.getString("jolt.pool.service", null)
		);
		if( jPoolSec == null ) {
			throw new UamsConfigurationException("Failed to intialialize JOLT pool object");
		}
	}

	public void activate()
		throws UamsOperationException
	{
		// In per-user mode nothing is fetched here, and the module is still marked active.
		if( !readSecPrmForEachUser ) {
			//get and save use_id parameter value for whole lifetime
			useIdValue = 0;
			try {
				JoltRemoteService seGtSecPrm = callSeGtSecPrm();
				// Scans ROWCOUNT rows (0 if the field is absent) and takes the value from the
				// first row whose SP_SECTION is "login"; any later matching rows are ignored.
				int rowCount = seGtSecPrm.getIntDef("ROWCOUNT", 0);
				for(int i=0 ; i<rowCount ; i++){
					if( seGtSecPrm.getStringItemDef("SP_SECTION", i, "").equals(SEC_PARAM_SECTION_LOGIN) ) {
						// get first byte from string
						String temp = seGtSecPrm.getStringItemDef("SP_PARAM_VALUE", i, "");
						if( temp != null && temp.length() > 0 ) {
							// getBytes uses the platform default charset; a value of "Y" gives 89.
							useIdValue =  temp.getBytes()[0];
						}
						break;
					}
				}
			} catch( UamsException ue ) {
				throw new UamsOperationException("seGtSecPrm Tuxedo Service failed: " + ue);
			}
			// Zero covers three cases: no "login" row, an empty value, or a value whose first byte
			// is itself 0.
			if( useIdValue == 0 ) {
				String msg = "Failed to get use_id parameter via " + seGtSecPrmName + " service";
				throw new UamsOperationException(msg);
			}
		}
		m_active = true;
	}


	protected UamsService createService() {
		return new SumParamStep();
	}

	public void terminate() throws UamsOperationException {
		super.terminate();
		jPoolSec = null;
	}

	protected class SumParamStep
		extends AbstractStepModule.AbstractStep
	{
		protected SumParamStep() {
			super();
		}

		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
			Hashtable state = getSharedState(ctx);
			String name = (String)state.get("login.username");

			try {
				// This follows activate's scan but keeps the byte local, so each login sees the
				// value the service returns at that moment.
				if( readSecPrmForEachUser ) {
					byte secParamUseId = 0;
					JoltRemoteService seGtSecPrm = callSeGtSecPrm();
					int rowCount = seGtSecPrm.getIntDef("ROWCOUNT", 0);
					for(int i=0 ; i<rowCount ; i++){
						if( seGtSecPrm.getStringItemDef("SP_SECTION", i, "").equals(SEC_PARAM_SECTION_LOGIN) ) {
							// get first byte from string
							String temp = seGtSecPrm.getStringItemDef("SP_PARAM_VALUE", i, "");
							if( temp != null && temp.length() > 0 ) {
								secParamUseId =  temp.getBytes()[0];
							}
							break;
						}
					}
					if( secParamUseId == 0 ) {
						String msg = "Failed to get use_id parameter via " + seGtSecPrmName + " service";
						// Thrown as a plain UamsException so the catch below logs it and returns
						// status 3 instead of letting it propagate.
						throw new UamsException(msg);
					}

					// Later steps read the boxed byte from shared state under this key.
					getSharedState(ctx).put("sec.use.user.id", new Byte(secParamUseId));
				}
				else {
					getSharedState(ctx).put("sec.use.user.id", new Byte(useIdValue));
				}

			}
			catch( UamsException ue ) {
				DebugLog.log(name, ue);
				return new SPResponse(setStatus(ctx, 3),ue);
			}

			// Status 1 is reached only after "sec.use.user.id" has been stored on one of the two
			// paths.
			return new SPResponse(setStatus(ctx, 1), null);
		}
	}

	/**
	 * Borrows one session, asks the service for the parameter named "use_id" by name, calls it,
	 * checks the reported errors and releases the session on every path. The returned service
	 * object still holds the outputs that callers read after the release.
	 */
	protected JoltRemoteService callSeGtSecPrm()
		throws UamsException
	{
			JoltSession joltS = null;
			JoltRemoteService seGtSecPrm = null;
			boolean delOnRelease = false;
			try {
				joltS = (JoltSession )jPoolSec.getIndividualResource();
				// the session is discarded on release unless the call completes
				delOnRelease = true;
			}
			catch( Exception e ) {
				String msg = "Failed to get Jolt session: " + e.getMessage();
				throw new UamsException(UamsException.getNestedMessage(msg, e));
			}

			try {
				try {
					seGtSecPrm = new JoltRemoteService(seGtSecPrmName, joltS);
				}
				catch( Exception e ) {
					String msg = "Security "+seGtSecPrmName+" service not avaliable : " + e.getMessage();
					throw new UamsException(UamsException.getNestedMessage(msg, e));
				}

				try {
					try {
						seGtSecPrm.addInt("OPERATOR_ID",operatorId );
						seGtSecPrm.addByte("TRANSACTION_MODE", transactionMode);
						seGtSecPrm.addString("SEC_PARAM_SELECT_TYPE", "name");
						seGtSecPrm.addString("SP_PARAM_NAME", SEC_PARAM_NAME_USE_ID);
					}
					catch( NoSuchFieldError e ) {
						// A missing field definition clears the discard flag, so the session is
						// released normally even though the request could not be built.
						delOnRelease = false;
						throw new UamsOperationException(UamsException.getNestedMessage(e));
					}

					JoltMessage inputs = seGtSecPrm.getInputs();
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
							 "Calling Tuxedo service: " + seGtSecPrm.getName(),
							 (inputs==null)?new Hashtable():inputs.getHashTable()
					);

					seGtSecPrm.call(null);
					JoltMessage outputs = seGtSecPrm.getOutputs();
					DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE,
							 "Tuxedo service successful: " + seGtSecPrm.getName(),
							 (outputs==null)?new Hashtable():outputs.getHashTable()
					);
				}
				catch( UamsException e ) {
					// Rethrown as it is, so the UamsOperationException raised above is not wrapped
					// again by the generic handler below.
					throw e;
				}
				catch( Exception e ) {
					String msg = "Tuxedo service seGtSecPrm failed : " + e.getMessage();
					throw new UamsException(UamsException.getNestedMessage(msg, e));
				}
				// Cleared before checkError, so an error reported by the service (ERR_COUNTER > 0)
				// still releases the session without discarding it.
				delOnRelease = false;
				checkError(seGtSecPrm);
			}
			finally {
				// Runs after any successful acquisition, including when checkError throws.
				jPoolSec.releaseResource(joltS, delOnRelease);
			}
			return seGtSecPrm;
	}

	private void checkError(JoltRemoteService service)
		throws UamsException
	{
		// With ERR_COUNTER 2, the message gets " error #0 : <text 0> error #1 : <text 1>"
		// appended.
		int errCounter = service.getIntDef("ERR_COUNTER", 0);
		if( errCounter > 0 ) {
			StringBuffer sb = new StringBuffer();
			for( int i = 0; i < errCounter; i++ ) {
				sb.append(" error #").append(i).append(" : ");
				sb.append(service.getStringItemDef("ERR_TEXT", i, ""));
			}
			String msg = sb.toString();
			throw new UamsOperationException("Unexpected Tuxedo error executing "+service.getName()+" service. "+msg);
		}
	}
}
