package mellano.uamsx.external.login;

/**
 * Additional login data by which a backend asks for a new password (login status continue).
 */
public class ChangePasswordAdditionalLoginData extends AdditionalLoginDataImpl
{
	static final long serialVersionUID = 1L;

	public ChangePasswordAdditionalLoginData()
	{
		super("Password change required",
			new AdditionalLoginParameter[] { new StringAdditionalLoginParameter("new.password", 0) });
	}
}
