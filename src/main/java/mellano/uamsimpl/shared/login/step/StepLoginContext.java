package mellano.uamsimpl.shared.login.step;

import mellano.uamscore.io.UamsObjectInput;
import mellano.uamscore.io.UamsObjectOutput;
import mellano.uamscore.io.UamsObjectStreamConstans;
import mellano.uamsimpl.shared.login.LoginContext;
import mellano.uamsimpl.shared.utils.text.ObjectToStringHelper;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

/**
 *	StepLoginContext is an implementation of LoginContext,
 *	specific for step-by-step login (interactive login).
 */
public class StepLoginContext extends LoginContext
{
	/**
	 *	class serial version identifier
	 */
	static final long serialVersionUID = 9129534036327023673L;

	// the shared state constants
	public static final String KEY_LOGIN_USER = "login.user";
	/**
	 * Keys for the shared-state table. Hashtable rejects null keys and values, so nothing can be
	 * stored as null under any of them.
	 */
	public static final String KEY_LOGIN_USERID = "login.userid";
	public static final String KEY_TARGET = "login.target";
	public static final String KEY_LOGIN_PROPS = "login.props";		
	public static final String KEY_LOGIN_USERNAME = "login.username";
	public static final String KEY_ENV_ROLE_ARR = "login.envrole.arr";
	public static final String KEY_CHOSEN_ENV = "sum.login.env";
	public static final String KEY_CLIENT_HOST = "login.client.host";
	public static final String KEY_ACCESS_HOST = "login.access.host";
	public static final String KEY_SESSION_ID = "login.session.id";
	public static final String KEY_USER_STATUS  = "login.user.status";
	public static final String KEY_INCREMENT_BAD_LOGIN_COUNTER = "login.wrong.password.value";
	public static final String KEY_IMPERSONATION = "auth.impersonation";
	public static final String KEY_LOGINSP_NAME = "loginsp.name";

	/**
	 *	The integer step number, in the interative login process.
	 */
	protected int loginStep;

	/**
	 *	The shared login parameters Table
	 */
	protected Hashtable sharedState = new Hashtable();


	/**
	 *	Creates a non-initialized StepLoginContext
	 */
	public StepLoginContext()
	{
		super();
		// Every context starts at login step 0; both constructors set it.
		loginStep = 0;
	}

	/**
	 *	Constructs an initialized StepLoginContext
	 *	@param	status a status value
	 *	@param	authLevel an authentication level value
	 *	@param	userStatus a user status value
	 *	@param	ticket a SSO ticket
	 *	@param	profile a key-value profile map
	 */
	public StepLoginContext(int status
			, int authLevel
			, long userStatus
			, String ticket
			, Hashtable profile)
	{
		super(status, authLevel, userStatus, ticket, profile);
		loginStep = 0;
	}


	/**
	 *	Retrieves the login-step
	 *	@return	the login step number
	 */
	public int getLoginStep()
	{
		return loginStep;
	}

	/**
	 *	Sets the login-step value during the interactive login process
	 *	@param	loginStep	the login step value
	 */
	protected void setLoginStep(int loginStep)
	{
		this.loginStep = loginStep;
		return;
	}

	/**
	 *	Retrieves the shared login parameters table, which contains
	 *	product-specific objects.
	 *	@return	the shared state table
	 */
	protected Hashtable getSharedState()
	{
		// Returns the table this context holds, not a copy, so changes made through it are what
		// writeExternal saves. After readExternal reads code TC_NULL it is null.
		return sharedState;
	}

	/**
	 *	Sets the status value of this login context.
	 *	@param	status the status value
	 *	@return	this StepLoginContext
	 */
	protected StepLoginContext setStatus(int status)
	{
		this.status = status;
		return this;
	}

	/**
	 *	Sets the status value of this login context.
	 *	@param	status the status value
	 *	@param	impersonation unused
	 *	@return	this StepLoginContext
	 */
	public StepLoginContext setStatus(int status
			, boolean impersonation)
	{
		// The impersonation flag is ignored; this sets the same field as the protected overload.
		this.status = status;
		return this;
	}

	/**
	 *	Sets the authentication-level value of this login context.
	 *	@param	authLevel the authentication-level value
	 *	@return	this StepLoginContext
	 */
	protected StepLoginContext setAuthLevel(int authLevel)
	{
		this.authLevel = authLevel;
		return this;
	}

	/**
	 *	Sets the user-status value of this login context.
	 *	@param	userStatus the user-status value
	 *	@return	this StepLoginContext
	 */	
	protected StepLoginContext setUserStatus(long userStatus) 
	{
		this.userStatus = userStatus;
		return this;
	}	

	/**
	 *	Sets the SSO ticket value of this login context.
	 *	@param	ticket the SSO ticket
	 *	@return	this StepLoginContext
	 */
	protected StepLoginContext setTicket(String ticket)
	{
		this.ticket = ticket;
		return this;
	}

	/**
	 *	Sets the profile value of this login context.
	 *	@param	profile the key-value profile table
	 *	@return	this StepLoginContext
	 */
	protected StepLoginContext setProfile(Hashtable profile)
	{
		this.profile = profile;
		return this;
	}


	/**
	 *	Returns a readable representation of the StepLoginContext
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer("StepLoginContext:\n");
		sb.append("\t").append("status=").append(this.status).append("\n");
		sb.append("\t").append("authLevel=").append(this.authLevel).append("\n");
		sb.append("\t").append("userStatus=").append(this.userStatus).append("\n");
		sb.append("\t").append("ticket=").append(this.ticket).append("\n");
		// A null profile prints as "profile=null"; otherwise the helper formats the table's
		// entries.
		if (this.profile == null)
		{
			sb.append("\t").append("profile=").append(this.profile).append("\n");
		}
		else
		{
			sb.append(ObjectToStringHelper.toString(profile, "", "\t", "\n"));
		}
		return sb.toString();
	}


	//----------------------------------------------------------------------
	// METHODS FOR Externalizable
	//----------------------------------------------------------------------

	/**
	 *	saves the interactive-login related state.
	 */	
	public void writeExternal(UamsObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		// The field order must match readExternal: base fields, the step int, a one-byte code,
		// then the table only when the code is TC_INNEROBJ.
		out.writeInt(this.loginStep);
		if (sharedState != null)
		{
			// TC_INNEROBJ marks a present table and TC_NULL a null one. readExternal accepts only these two
			// values.
			out.writeCode(UamsObjectStreamConstans.TC_INNEROBJ);
			out.writeObject(sharedState);
		}
		else
		{
			out.writeCode(UamsObjectStreamConstans.TC_NULL);
		}
		return;
	}

	/**
	 *	retrieves the interactive-login related state.
	 */	
	public Object readExternal(UamsObjectInput in) throws IOException
	{
		super.readExternal(in);
		this.loginStep = in.readInt();
		// Any other code means the stream is out of step with writeExternal; it is reported as
		// EOFException.
		byte code = in.readCode();
		switch (code)
		{
			// The cast assumes the writer stored a Hashtable; any other object raises
			// ClassCastException.
			case UamsObjectStreamConstans.TC_INNEROBJ: this.sharedState = (Hashtable)in.readObject(); break; 
			case UamsObjectStreamConstans.TC_NULL: this.sharedState = null; break;
			default: throw new EOFException("Unexpected code : " + code);
		}
		return this;
	}
}
