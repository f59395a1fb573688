/*
 * A reject reason for a user with no free sessions: both getMessage variants return
 * getDefaultMessage, which puts the stored user name into DEFAULT_MSG_FORMAT.
 */
package mellano.uamsimpl.shared.login.sum;

import mellano.uamsimpl.shared.login.RejectReason;

import java.text.MessageFormat;
import java.util.Locale;

public class SumNoMoreSessReason extends RejectReason
{
	static final long serialVersionUID = -6247480766548718514L;

	public static final String DEFAULT_MSG_FORMAT = "No more available SUM sessions for user {0}";

	protected String user_name = null;

	public SumNoMoreSessReason (String user)
	{
		user_name = user;
	}

	public String getMessage()
	{
		return getMessage(null);
	}

	public String getDefaultMessage()
	{
		String msg = MessageFormat.format(DEFAULT_MSG_FORMAT, user_name);		
		return msg;
	}

	/**
	 * The locale is ignored; for example, user "ann" gives "No more available SUM sessions for
	 * user ann", and a null name is formatted as null.
	 */
	public String getMessage(Locale locale)
	{		
		return getDefaultMessage();
	}
}
