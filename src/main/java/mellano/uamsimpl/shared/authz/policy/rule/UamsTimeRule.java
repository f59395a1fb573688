package mellano.uamsimpl.shared.authz.policy.rule;

import mellano.uams.UamsException;
import mellano.uams.UamsSecurityException;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.policy.UamsPolicyOperationalContext;
import mellano.uamsimpl.shared.authz.pdp.UamsAuthorizationResultImpl;
import mellano.uamsimpl.shared.utils.timechk.TimePeriod;
import mellano.uamsimpl.shared.utils.timechk.TimePeriodsChecker;

import java.util.Calendar;

/**
 * Allows access only during specific time period.
 * Current date/time is retrieved using local system time, so access time is relative to server machine.
 * Days of week are calculated as 1..7 for Sunday..Saturday.
 * Week parameters format defined by {@link TimePeriod}.
 */
public class UamsTimeRule extends UamsDirectionRule
{
	/** Serial version number */
	static final long serialVersionUID = -2423447501462925237L;
	
	/** deny reason if no time defined */
	private static String timeEmptyDenyReason = "Time access DENY - time period of resource is null";
	/** The name of the rule */
	protected String	name			= "time";

	/** Description of the rule */
	protected String description	= "Defines time period when this resource is accessible.";

	/** Time frame allowed for access */
	protected String	timePeriod	= null;

	//---------------------------------------------------------------------------------------------
	// constructors
	//---------------------------------------------------------------------------------------------
	/** General constructor */
	public UamsTimeRule()
	{
		super();
	}

	/** Allows to specify name of the rule */
	public UamsTimeRule(String name)
	{
		super();
		this.name = name;
	}

	/**
	 * Allows to specify name and time frame allowed for access.
	 * For proper time period format see {@link TimePeriod} 
	 */
	public UamsTimeRule(String name, String timePeriod)
	{
		super();
		this.name = name;
		this.timePeriod = timePeriod;
	}

	/**
	 * Allows to specify name, description of the rule and time frame allowed for access.
	 * For proper time period format see {@link TimePeriod} 
	 */
	public UamsTimeRule(String name, String description, String timePeriod)
	{
		super();
		this.name = name;
		this.description = description;
		this.timePeriod = timePeriod;
	}

	//---------------------------------------------------------------------------------------------
	// additional methods
	//---------------------------------------------------------------------------------------------
	/** 
	 * @see mellano.uams.authz.policy.UamsPolicyRule#getName()
	 */
	public String getName()
	{
		return this.name;
	}

	/** 
	 * @see mellano.uams.authz.policy.UamsPolicyRule#getDescription()
	 */
	public String getDescription()
	{
		return this.description;
	}
		
	/** Sets the rule description */
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/** Returns the configured time period */
	public String getTimePeriod()
	{
		return timePeriod;
	}
	
	/** 
	 * Sets allowed time period. For proper time period format see {@link TimePeriod} 
	 */
	public void setTimePeriod(String timePeriod)
	{
		this.timePeriod = timePeriod;
	}
	
	/**
	 * Sets allowed time period.
	 * @param timePeriod {@link TimePeriod} instance 
	 */
	public void setTimePeriod(mellano.uamsimpl.shared.utils.timechk.TimePeriod timePeriod)
	{
		if(timePeriod != null)
		{
			// A null argument leaves the previous period in place. The String setter instead
			// stores null, after which check denies.
			this.timePeriod = timePeriod.toString();
		}
	}

	//---------------------------------------------------------------------------------------------
	// overriden methods
	//---------------------------------------------------------------------------------------------
	/**
	 * @see mellano.uams.authz.policy.UamsPolicyRule#check(mellano.uams.authz.pdp.UamsAuthorizationContext, mellano.uams.authz.policy.UamsPolicyOperationalContext)
	 */
	public UamsAuthorizationResult check(UamsAuthorizationContext authzCtx, UamsPolicyOperationalContext policyCtx)
	throws UamsSecurityException, UamsException
	{
		// check rule direction
		if (super.hasAuthzDirection(authzCtx.getDirection()) == false)
		{
			return UamsAuthorizationResultImpl.INDIFFERENT_RESULT;
		}
		
		// time must be defined
		if (timePeriod == null)
		{
		    // A rule with no period denies rather than abstains. This return comes before
		    // setOneTime, so this denial is not marked one-time.
		    traceAuthorizationDeny(policyCtx, timeEmptyDenyReason);
			return UamsAuthorizationResultImpl.DENY_RESULT;
		}
		
		// this is one-time authorization, caching result is useless
		authzCtx.getResult().setOneTime();

		//---------------------------------------------------------------------
		// Retrieves the time from current java environment(server).
		// So if server is in other time zone should specify time accordingly.
		//---------------------------------------------------------------------
		boolean isValidTime = false;
		// Calendar.getInstance uses the JVM default time zone, so the window is judged by the
		// server's clock and zone, not the caller's. HOUR_OF_DAY runs 0..23.
		Calendar cal = Calendar.getInstance();

		TimePeriodsChecker checker = new TimePeriodsChecker();
		// Only day, hour and minute are passed; seconds are ignored, so every second within a
		// minute gets the same answer.
		isValidTime = checker.isAllowed(	timePeriod, cal.get(Calendar.DAY_OF_WEEK), cal.get(Calendar.HOUR_OF_DAY),
			cal.get(Calendar.MINUTE));

		if (isValidTime == true)
		{
			return UamsAuthorizationResultImpl.GRANT_RESULT;
		}

		// The display text expects a '-' after the days part to separate from-time and until-time.
		String denyReason = "Time access DENY - the allowed access time is at: " + formatConfiguredTime(timePeriod);
		traceAuthorizationDeny(policyCtx, denyReason);
		
		return UamsAuthorizationResultImpl.DENY_RESULT;
	}
	
	/** Formats configured time from 24h short format, to 24h long format **/
	private String formatConfiguredTime(String timePeriod)
	{
		StringBuilder builder = new StringBuilder();
		
		// get days of the week
		int endOfDaysIndex = timePeriod.lastIndexOf(')') + 1;
		// For "(2-6)8:0-17:30": days are "(2-6)" up to and including the last ')', from-time is
		// "8:0" up to the last '-', and until-time is "17:30". Splitting on the last '-' lets the
		// days part contain dashes.
		String daysOfWeek = timePeriod.substring(0, endOfDaysIndex);

		// get from time
		int endOfFromTimeIndex = timePeriod.lastIndexOf('-');
		String fromTime = timePeriod.substring(endOfDaysIndex, endOfFromTimeIndex);
		String fromTimeLongFormat = convertTimeToLongFormat(fromTime);
		// get until time
		String untilTime = timePeriod.substring(endOfFromTimeIndex + 1, timePeriod.length());
		String untilTimeLongFormat = convertTimeToLongFormat(untilTime);
		
		builder.append("Days of week: ").append(daysOfWeek);
		builder.append(", hours of work: ");
		builder.append(fromTimeLongFormat).append("-").append(untilTimeLongFormat);
		
		return builder.toString();
	}
	
	/** Returns time in long format */
	private String convertTimeToLongFormat(String fromTime)
	{
		StringBuilder retVal = new StringBuilder(fromTime);
		
		// short time format
		if (fromTime.length() < 5)
		{
			// Only strings shorter than 5 characters are padded. "8:0" becomes "08:00" and "8:30"
			// becomes "08:30", while "17:30" is returned unchanged.
			int colonIndex = fromTime.indexOf(':');
			String hour = fromTime.substring(0, colonIndex);
			String minute = fromTime.substring(colonIndex + 1, fromTime.length()) ;

			// prepend '0' if one digit 
			if (hour.length() < 2)
			{
				retVal.insert(0, '0');
			}
			// append '0' if one digit
			if (minute.length() < 2)
			{
				retVal.append('0');
			}
		}
		
		
		return retVal.toString();
	}
}
