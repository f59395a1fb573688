/*
 * Opens a session in the backend through a Tuxedo service (default "gnCrUsrSess00") at login and
 * closes it through another (default "gnCloseSess00") at logout. The two are linked through the
 * session-control service: login stores the returned id on the session for the ticket under
 * "sum.sess.id", and logout reads it back from there. init must resolve both the session-control
 * service and the JoltAccessService by their configured names. login needs an earlier step to have
 * put "login.user", with a "sum.operator.id" property, into shared state.
 */
package mellano.uamsimpl.server.login.step.sum.session;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.jolt.JoltDataSet;
import mellano.uamsimpl.shared.jolt.JoltResult;
import mellano.uamsimpl.shared.login.SPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;
import java.util.Map;

public class JoltSessionStepModule extends AbstractStepModule
{
	static public final String PN_JOLT_ACCESS = "jolt.access";
	static public final String PN_SESSCTRL_SERVICE = "session.ctrl.service";

	protected UamsSessionCtrlService sessCtrService = null;

	protected java.lang.Object m_secret = null;
	protected String gnCrUsrSess = null;
	protected String gnCloseSess = null;
	protected byte transactionMode;
	protected int operatorId;
	protected String prefix = "";
	/**
	 * This field is static, so all instances share it; init sets it to 'Y', which makes
	 * openSession send the numeric user id.
	 */
	protected static Byte useId = null;

	protected JoltAccessService joltAccess;

	public JoltSessionStepModule() {
		super();
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		super.init(ctx, props);
		String sessCtrlServiceName = props.getString(PN_SESSCTRL_SERVICE, null);
		if( sessCtrlServiceName == null ) {
			throw new UamsConfigurationException("not configured: " + PN_SESSCTRL_SERVICE);
		}
		sessCtrService = (UamsSessionCtrlService)ctx.lookup(sessCtrlServiceName);
		if( sessCtrService == null ) {
			throw new UamsOperationException("session_ctrl service not found: " + sessCtrlServiceName);
		}

		transactionMode = Byte.parseByte(props.getString("transactionMode", "79"));
		operatorId = props.getInt("operatorid", 8267);
		prefix = props.getString("fieldprefix", "");
		// Each time any instance runs init, this overwrites the value for all instances.
		useId = new Byte((byte)'Y');

		gnCrUsrSess = props.getString("crusrsess.servicename", "gnCrUsrSess00" );
		if( gnCrUsrSess == null ) {
			throw new UamsOperationException("gnCrUsrSess Tuxedo Service Name not defined");
		}

		gnCloseSess = props.getString("closesess.servicename", "gnCloseSess00" );
		if( gnCloseSess == null ) {
			throw new UamsOperationException("gnCloseSess Tuxedo Service Name not defined");
		}

		String name = props.getString(PN_JOLT_ACCESS, null);
		if( name == null ) {
			throw new UamsConfigurationException("Service " + PN_JOLT_ACCESS + " was not configured." );
		}
		joltAccess = (JoltAccessService )ctx.lookup(name);
		if( joltAccess == null )
		{
			throw new UamsConfigurationException("JoltAccessService "+name+" was not found.");
		}
	}

	protected UamsService createService() {
		return new JoltSessionStep();
	}

	public void terminate() throws UamsOperationException {
		super.terminate();
		joltAccess = null;
	}

	protected class JoltSessionStep extends AbstractStepModule.AbstractStep {
		protected JoltSessionStep() {
			super();
		}


		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {
			Hashtable state = getSharedState(ctx);
			String host = data.getClientHost();
			String name = (String)state.get("login.username");
			UamsSession sess = null;

			try {
				UamsUser user = (UamsUser)state.get("login.user");
				// A missing or non-numeric "sum.operator.id" makes parseInt throw
				// NumberFormatException, which is reported as status 3 below.
				int userId = Integer.parseInt((String)user.getProperties().get("sum.operator.id"));
				sess = sessCtrService.getSession(m_secret,	ctx.getTicket());
				int sumSessId = openSession(host, name,userId);
				// The backend id is written onto the session and saved back with setSession, so
				// logout can find it from the ticket alone.
				sess.setProperty("sum.sess.id", new Integer(sumSessId));

				sessCtrService.setSession(m_secret, sess);
			}
			catch( UamsException ue ) {
				DebugLog.log(name, ue);
				return new SPResponse(setStatus(ctx, 3),ue);
			}
			catch( NumberFormatException nfe ) {
				return new SPResponse(setStatus(ctx, 3), new UamsOperationException(UamsException.getNestedMessage("Invalid sum.operator.id user property", nfe)));
			}

			return new SPResponse(setStatus(ctx, 1), null);
		}

		public boolean logout(String ticket, Map state) {
			UamsSession sess = null;

			try {
				sess = sessCtrService.getSession(m_secret, ticket);
				int sumSess = ((Integer)sess.getProperty("sum.sess.id")).intValue();
				closeSess( sumSess);
				return true;
			}
			catch( UamsException ue ) {
				// A failure is printed to standard output and reported as false instead of being
				// thrown.
				System.out.println("Sum Session Logout failed");
				ue.printStackTrace();
				return false;
			}
 		}

		protected int openSession(String host, String name, int userId )
			throws UamsException
		{
			JoltDataSet input = null;

			JoltResult result = null;

			try {
				input = new JoltDataSet( gnCrUsrSess);
				input.setCacheable(false);
				input.addInt(prefix+"OPERATOR_ID", operatorId);
				input.addByte(prefix+"TRANSACTION_MODE", transactionMode);
				// 'Y' identifies the user by numeric id; any other value sends the login name as
				// USER_SHORT_NAME instead.
				if( useId.byteValue() == 'Y' ) {
					input.addInt(prefix+"US_USER_ID", userId);
				}
				else {
					input.addString(prefix+"USER_SHORT_NAME", name);
				}
				input.addString(prefix+"US_LOCATION", host);

				result = joltAccess.callService(gnCrUsrSess, input);
			}
			catch( UamsException e ) {
				throw e;
			}
			catch( Exception e ) {
				String[] params = new String[] {gnCrUsrSess};
				UamsOperationException uoe = new UamsOperationException(100016, params, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
				throw uoe;
			}
			// If the result has no US_SESSION_ID, this returns 0, and login stores that 0 as the
			// session id.
			return result.getIntDef(prefix+"US_SESSION_ID", 0);
		}

		protected void closeSess(int sessId)
			throws UamsException
		{
			JoltDataSet input = null;

			JoltResult result = null;

			try {
				input = new JoltDataSet( gnCloseSess);
				input.setCacheable(false);
				input.addInt(prefix+"OPERATOR_ID", operatorId);
				input.addByte(prefix+"TRANSACTION_MODE", transactionMode);
				input.addInt(prefix+"US_SESSION_ID",sessId);
				result = joltAccess.callService(gnCloseSess, input);
			}
			catch( Exception e ) {
				String[] params = new String[] {gnCloseSess};
				UamsOperationException uoe = new UamsOperationException(100016, params, e);
				DebugLog.log(UamsLog.S_UAMS_ERROR, UamsLog.F_UAMS_LOGIN_SERVICE, uoe);
				throw uoe;
			}
		}
	}
}
