package mellano.uamsimpl.shared.login;

import java.text.MessageFormat;
import java.util.Locale;

public class NTLMAuthRejectReason extends RejectReason {

	static final long serialVersionUID = -2324543753415385718L;

	public static final String DEFAULT_MSG_FORMAT = " NTLM Authentication has been rejected: {0}";
	public static final String NTLMAUTHREJECTREASON_NTLM_AUTH_REJECTED = "NTLMAUTHREJECTREASON.Ntlm_auth_rejected";
	
	protected String sum_msg = null;
	
	public NTLMAuthRejectReason(String msg){
		sum_msg = msg;
	}

	/**
	* get localized message for this reason.
	*
	* @return  Java localized string message.
	*			 null is acceptable response if no one found.
	*/
	public String getMessage() {
		return getMessage(null);
	}


	/**
	* get default (non localized) message for this reason.
	*
	* @return  Java string message.
	*			 to be used if getMessage does not find dedicated (fitting locale) message.
	*/
	public String getDefaultMessage() {
		// "bad token" gives " NTLM Authentication has been rejected: bad token", including the
		// leading space.
		String msg = MessageFormat.format(DEFAULT_MSG_FORMAT, sum_msg);
		return msg;
	}


	/**
	* get localized message for this reason.
	*
	* @param  locale Locale for which message is needed.
	*
	* @return Java localized string message.
	*			 null is acceptable response if no one found.
	*/
	public String getMessage(Locale locale) {
		// A localized format stored under this key must also take one argument. When the key is
		// missing, the default format is used.
		String msg = getMessage(NTLMAUTHREJECTREASON_NTLM_AUTH_REJECTED, DEFAULT_MSG_FORMAT, locale);
		
		return MessageFormat.format(msg, sum_msg);
	}
}
