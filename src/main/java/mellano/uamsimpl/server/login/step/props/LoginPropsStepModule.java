/*
 * Before handing off to the inherited login, packs the incoming login data and a fresh empty
 * "ComArea" table into a properties reader. It stores that reader in the context's shared state
 * under "login.props". The service this module creates is the tracing subclass, which runs the
 * same login wrapped in debug entry and exit records.
 */
package mellano.uamsimpl.server.login.step.props;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;
import mellano.uamsimpl.shared.login.step.AbstractStepModule;
import mellano.uamsimpl.shared.login.step.StepLoginContext;
import mellano.uamsimpl.shared.utils.UamsPropertiesReaderImpl;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

public class LoginPropsStepModule extends AbstractStepModule {
	/**
	 * Returns the tracing variant, so logins through this service get the entry/exit logging on
	 * top of LoginPropsStep.
	 */
	protected UamsService createService() throws UamsOperationException {
		return new TraceLoginPropsStep();
	}

	protected class LoginPropsStep extends AbstractStep {
		protected LoginPropsStep() {
		}
		public UamsLoginSPResponse login(StepLoginContext ctx, UamsLoginInputData data) {

			Hashtable map = new Hashtable();
			populateData(map, ctx, data);
			UamsPropertiesReader upr = new UamsPropertiesReaderImpl(map);
			// The reader is stored before super.login runs, so the inherited login and anything it
			// calls with the same context can already find it.
			getSharedState(ctx).put("login.props", upr);
			return super.login(ctx, data);
		}
		/**
		 * Override point for the map contents; "ComArea" starts as a new empty Hashtable on each
		 * login, so nothing carries over between logins.
		 */
		protected void populateData(Hashtable map, StepLoginContext ctx, UamsLoginInputData data) {
			map.put("InDataKey", data);
			map.put("ComArea", new Hashtable());
		}
	}
	protected class TraceLoginPropsStep extends LoginPropsStep{
		protected TraceLoginPropsStep(){}
		public mellano.uams.login.UamsLoginSPResponse login(mellano.uamsimpl.shared.login.step.StepLoginContext ctx, mellano.uams.login.UamsLoginInputData data){if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
			Hashtable params = new Hashtable();
			// Hashtable rejects null values, so null arguments are logged as the string "null"
			// instead of throwing.
			params.put("ctx",((ctx == null) ? "null" : ctx )); params.put("data",((data == null) ? "null" : data )); 
			DebugLog.log( UamsLog.S_UAMS_DEBUG,  UamsLog.F_UAMS_LOGIN_SERVICE, "method entry", params);
		}

			mellano.uams.login.UamsLoginSPResponse returnObject = super.login(ctx, data);

			if(DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_LOGIN_SERVICE)) {
				Hashtable params = new Hashtable();
				params.put("returnObject",((returnObject == null) ? "null" : returnObject )); 
				DebugLog.log( UamsLog.S_UAMS_DEBUG,  UamsLog.F_UAMS_LOGIN_SERVICE, "method exit", params);
			}


			return returnObject;
 }}

}
