/*
 * A reject reason for a failed password change: every getMessage variant ends in
 * getDefaultMessage, which puts the stored text into DEFAULT_MSG_FORMAT at {0}.
 */
package mellano.uamsimpl.shared.login.sum;

import mellano.uamsimpl.shared.login.RejectReason;

import java.text.MessageFormat;
import java.util.Locale;

public class SumCngPwdReason extends RejectReason
{
	static final long serialVersionUID = 3338378028954846605L;

	public static final String DEFAULT_MSG_FORMAT = " The change password is failed: {0}";

	protected String sum_msg = null;

	public SumCngPwdReason (String msg)
	{
		sum_msg = msg;
	}

	public String getMessage()
	{
		return getMessage(null);
	}

	public String getDefaultMessage()
	{
		String msg = MessageFormat.format(DEFAULT_MSG_FORMAT, sum_msg);		
		return msg;
	}

	/**
	 * The locale is ignored, so the message is always the fixed English pattern; a null sum_msg is
	 * formatted as the text null.
	 */
	public String getMessage(Locale locale)
	{		
		return getDefaultMessage();
	}
}
