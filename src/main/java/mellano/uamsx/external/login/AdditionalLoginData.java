package mellano.uamsx.external.login;

import java.io.Serializable;
import java.util.Locale;

/**
 * Additional data a login callback asks the client for: a message and the parameters to fill in.
 */
public interface AdditionalLoginData extends Serializable
{
	public String getMessage();

	public String getMessage(Locale locale);

	public AdditionalLoginParameter[] getParameters();

	public AdditionalLoginParameter[] getParameters(Locale locale);
}
