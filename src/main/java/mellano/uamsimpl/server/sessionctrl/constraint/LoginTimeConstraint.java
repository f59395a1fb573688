package mellano.uamsimpl.server.sessionctrl.constraint;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.server.sessionctrl.SessionConstraintViolationException;
import mellano.uamsimpl.server.sessionctrl.UamsInitializableSessionConstraint;
import mellano.uamsimpl.shared.utils.timechk.TimePeriodsChecker;

import java.util.Calendar;

/**
 * This session constraint is to verify user is in allowed hours for his profile.
 */

public class LoginTimeConstraint implements UamsInitializableSessionConstraint {
	/**
	 * Set once in init() through getChecker().
	 */
	TimePeriodsChecker checker = null;

	/**
	 * Creates the checker; subclasses may override to supply their own.
	 * 
	 * @return TimePeriodsChecker
	 */
	protected TimePeriodsChecker getChecker() {
		return new TimePeriodsChecker();
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
		checker = getChecker();
	}

	/**
	 * constraint is always applicable
	 * 
	 * @return true
	 */
	public boolean isApplicableOn(UamsSession session, UamsPropertiesReader props) throws UamsException {
		return true;
	}

	/**
	 * Constraint checking code.
	 */
	public void apply(UamsSession session, UamsPropertiesReader props) throws SessionConstraintViolationException, UamsException {
		// check user scheduled time constraint
		String timeLimitStr = (String) session.getProperty("WorkingHours");
		// Users without a "WorkingHours" property are not restricted by time.
		if (timeLimitStr == null) {
			return;
		}
		boolean isValidTime = false;

		Calendar cal = Calendar.getInstance();
		// Uses the server's default time zone. DAY_OF_WEEK runs from Calendar.SUNDAY (1) to
		// SATURDAY (7), and HOUR_OF_DAY from 0 to 23.
		isValidTime = checker.isAllowed(timeLimitStr, cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));

		if (!isValidTime) {
			throw new SessionConstraintViolationException(getClass().getName(), null);
		}
	}
}
