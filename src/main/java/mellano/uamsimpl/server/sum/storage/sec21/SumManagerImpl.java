package mellano.uamsimpl.server.sum.storage.sec21;

import mellano.uams.UamsCredential;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsManager;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPasswordCredential;
import mellano.uams.UamsProperties;
import mellano.uams.UamsRole;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.UamsUserImpl;
import mellano.uams.UamsUserInfo;
import mellano.uams.UamsVerificationException;
import mellano.uamsimpl.server.sum.storage.SumAccessInfo;
import mellano.uamsimpl.server.sum.storage.UamsUserUpdateFactory;
import mellano.uamsimpl.server.sum.storage.ticket.SumTicketHelper;
import mellano.uamsimpl.server.sum.storage.ticket.SumTicketHelperImpl;
import mellano.uamsimpl.shared.utils.JoltConnectionPool;

import bea.jolt.JoltRemoteService;
import bea.jolt.JoltSession;

import java.security.Principal;
import java.util.Hashtable;

/**
 *	This class implements the UamsManager interface.
 *	<p>
 *	This is reference implementation of <code>UamsManager</code> interface 
 *	for SUM database, backed by Tuxedo services reached over Jolt.
 *	Methods for modifying user/role are not implemented.
 *	They throw an exception instead.
 * 
 *	@see mellano.uams.UamsManager
 */
public class SumManagerImpl
	implements UamsManager
{

// setup default transaction mode
protected final byte   transactionMode = 'O';
protected final int    operatorId = 8267;
protected final String applicationId = "UAMS";

public final static String PN_VERUSER_SERVICE_NAME = 
						        "sum.manager.service.veruser.name";
public final static String PN_GTSYSDT_SERVICE_NAME = 
							    "sum.manager.service.gtsystdt.name";
public final static String PN_GTENCPWD_SERVICE_NAME = 
							    "sum.manager.service.gtencpwd.name";
public final static String PN_CHGPASS_SERVICE_NAME = 
							    "sum.manager.service.chgpass.name";

protected String gnGtSystDtName = "gnGtSystDt00";
protected String gnVerUserName = "gnVerUser00";
protected String gnGtEncPwdName = "gnGtEncPwd00";
protected String gnChgPassName = "gnChgPass00";

/**
 *	Property key under which getUser() stores the table
 *	of the user's environments.
 */
public static final String ENV_TABLE_KEY = "env_pairs";

protected JoltConnectionPool jPoolSec;

// reference counter
protected long            m_refcount = 0;

protected SumTicketHelper m_ticketHelper = null;
protected Object          m_secret = null;
protected SumCredentialFactory m_credFactory = null;

protected String prefix = "";

/**
 *	Creates the manager and initializes it.
 */	
public SumManagerImpl()
{
	init();
}

/**
 * Failures to get the ticket helper or the credential factory are raised as Error, so the
 * constructor cannot complete. Service names fall back to the defaults above when their property
 * is not set.
 */
protected void init()
{
	// get ticket helper
	try
	{
		m_ticketHelper = SumTicketHelperImpl.getInstance();
	}
	catch(Exception e)
	{
		throw new Error("SumManagerImpl fatal error: invalid SUM ticket helper.");
	}
	if( m_ticketHelper == null )
		throw new Error("SumManagerImpl fatal error: could not initilaize ticket helper.");

	try
	{
		m_credFactory = SumCredFactoryCreator.getSumCredentialFactory();
	}
	catch(UamsException e)
	{
		throw new Error("SumManagerImpl fatal error: "+e.getMessage());
	}

	prefix = SumAccessInfo.getFieldPrefix();
	
	gnGtSystDtName =
		UamsSystem.getProperty( PN_GTSYSDT_SERVICE_NAME, 
								gnGtSystDtName );
	gnVerUserName =
		UamsSystem.getProperty( PN_VERUSER_SERVICE_NAME, 
								gnVerUserName );
	gnGtEncPwdName =
		UamsSystem.getProperty( PN_GTENCPWD_SERVICE_NAME, 
								gnGtEncPwdName );
	gnChgPassName =
		UamsSystem.getProperty( PN_CHGPASS_SERVICE_NAME, 
								gnChgPassName );
}

/**
 * 	This method opens a UAMS session.
 *	The first open session obtains the Jolt connection pool.
 *
 *	@see mellano.uams.UamsManager#openUamsSession()
 *	@param requestor authenticated user who is just about to start its
 *	UAMS session.
 *	@return always null
 *	@exception UamsException errors
 */
 public Object openUamsSession( Principal requestor )
 	throws UamsException
{
TRACE("openUamsSession", new Long(m_refcount));

	// The pool is fetched only by the first open session and kept until the matching last close.
	// Without an open session the pool is null, and getUser and setUser report a failed Jolt
	// session.
	synchronized(this)
	{
		if( m_refcount++ == 0L)
		{
			jPoolSec = SumAccessInfo.getJoltPool();
		}
	}
	return null;
}
	
/**
 * 	This method closes a UAMS session.
 *	When the last open session is closed, the Jolt connection
 *	pool is dropped.
 *
 *	@see mellano.uams.UamsManager#closeUamsSession()
 *	@param session UAMS session to be closed.
 *	@exception UamsException errors
 */	
 public void closeUamsSession( Object session )
 	throws UamsException
{
TRACE("closeUamsSession", new Long(m_refcount));

	synchronized(this)
	{
		// Extra closes are ignored, so the count never goes below zero.
		if( m_refcount > 0L )
 			if( --m_refcount==0L)
			{
				jPoolSec = null;
			}
	}
}
	
	
/**
 *	Add new user. Not supported: always throws.
 * 	@param user user object with all credentials
 * 	@exception UamsException always
 */
public void addUser( Object session, 
					 UamsUser user )
	throws UamsException
{
	throw new 
UamsOperationException("SumManagerImpl error: there are no Tuxedo services to support addUser method."); 
}

/**
 *	Remove existing user. Not supported: always throws.
 * 	@param name user name
 * 	@exception UamsException always
 */
public void removeUser( Object session, String name )
	throws UamsException
{
	throw new 
UamsOperationException("SumManagerImpl error: there are no Tuxedo services to support removeUser method."); 
}

/**
 *	Remove existing user.
 *	This is convinient method, providing the same functionality with
 *	removeUser( Object, String ).
 * 	@param user Principal object
 * 	@exception UamsException errors
 */
public void removeUser( Object session, java.security.Principal user )
  	throws UamsException
{
	  removeUser( session, user.getName() );
}

/**
 *	Get a specific user.
 *	This is convinient method, providing the same functionality with
 *	getUser( Object, String ).
 * 	@return user object with all its credentials
 * 	@param user an object containing name
 * 	@exception UamsException errors
 */
public UamsUser 
getUser( Object  session, 
		 java.security.Principal user )
  	throws UamsException
{
	return getUser( session,
			user.getName() );
}
	
/**
 *	Get a specific user.
 *	This method takes either valid ticket or user's name
 *	as name. If the user or password is not validated,
 *	an exception is raised; null is never returned.
 *	<p>
 *	If ticket is taken as a parameter, it is validated first.
 * 	@return user object with all its credentials
 * 	@param user_ user name or ticket
 * 	@exception UamsException errors
 */
public UamsUser 
getUser( Object session, 
		 String  user_ )
	throws UamsNotFoundException, UamsException
{
TRACE("GetUser", user_);
	// A ticket that is recognised but not valid is rejected before any Tuxedo work. A plain name
	// goes through full verification.
	boolean isTicket = m_ticketHelper.isTicket(m_secret, user_);
	if( isTicket && !m_ticketHelper.isValid(m_secret, user_) )
		throw new UamsNotFoundException("Illegal ticket.");
	String userName = isTicket ?
		m_ticketHelper.getPrincipalName(m_secret, user_) : user_;
	String user = userName;
	// Only the part after the last '/' is sent to Tuxedo, e.g. "realm/1234" gives "1234"; the user
	// object keeps the full name. With USEID 'Y' that part must parse as an int.
	int pos = user.lastIndexOf('/');
	if( pos != -1 )
		user = user.substring(pos+1,user.length());
	String workEnv = null;
	String pwd = null;
	String role = null;
	String sysDate = null;
	
	// A ticket that carries a non-blank role is answered from the ticket alone, with no Tuxedo
	// call. Without a ticket password a fixed password credential is used.
	if( isTicket )
	{
		workEnv = m_ticketHelper.getEnvironment(m_secret, user_);
		pwd = m_ticketHelper.getCredentialString(m_secret, user_);	
		role = m_ticketHelper.getRole(m_secret, user_);
		if( role != null && !role.trim().equals("") )
		{
			UamsUser userObj = new UamsUserImpl(userName);
			userObj.addRole(role.trim());
			if( pwd != null && !pwd.trim().equals("") )
				userObj.setCredentials(m_credFactory.getInstance(pwd, false));
			else
				userObj.setCredentials(new UamsPasswordCredential("password"));
			return userObj;
		}
	}
	JoltRemoteService gnGtEncPwd = null;
	
	// Without an environment from the ticket, it is taken from SumAccessInfo for the name or
	// ticket as given.
	if( workEnv == null ||
		workEnv.equals("") )
		workEnv = SumAccessInfo.getEnvironment(user_);
	
	// Stays true only while a Jolt call may have failed; it is cleared on a local user-id parse
	// error and once gnVerUser has answered, and is then passed to releaseResource.
	boolean delOnRelease = true;

	JoltSession joltS = null;
	// Any failure here, including a null pool, becomes a UamsOperationException before the finally
	// block below is entered.
	try
	{
		joltS = (JoltSession)jPoolSec.getIndividualResource();
	}
	catch( Exception e )
	{
		throw new UamsOperationException("SunManagerImpl error: failed to get Jolt session: "+e.getMessage());
	}
	JoltRemoteService gnVerUser;
	try
	{

	JoltRemoteService gnGtSystDt;
			
	try
	{
		gnGtSystDt = new JoltRemoteService( gnGtSystDtName, joltS);
		gnVerUser = new JoltRemoteService( gnVerUserName, joltS);
		
		// The password service is needed only when the ticket supplied no password.
		if( pwd == null || 
			pwd.equals("") )
			gnGtEncPwd = new JoltRemoteService( gnGtEncPwdName, joltS);
	}
    catch( Exception e )
    {
    	throw new UamsOperationException("SumManagerImpl error: security environment service(s) not avaliable");
    }
	
	try
	{
		try
		{
			gnGtSystDt.addInt(prefix+"OPERATOR_ID", operatorId);
			gnGtSystDt.addByte(prefix+"TRANSACTION_MODE", transactionMode);
		}
		catch( NoSuchFieldError nsfe )
		{
			// do nothing
		}
		gnGtSystDt.call(null);
	}
	catch( Exception e )
	{
		throw new UamsOperationException("SunManagerImpl error: Tuxedo service gnGtSystDt failed");
	}
	checkError(gnGtSystDt);
	// The system date is sent to gnVerUser as RUN_DATE and to updateUser; it is empty if the reply
	// lacks it.
	sysDate = gnGtSystDt.getStringDef(prefix+"SYSTEM_DATE", "");

	if( pwd == null ||
		pwd.equals("") )
	{
		try
		{
			gnGtEncPwd.addInt(prefix+"OPERATOR_ID", operatorId);
			gnGtEncPwd.addByte(prefix+"TRANSACTION_MODE", transactionMode);
			gnGtEncPwd.addByte(prefix+"USEID", SumAccessInfo.getUseId() );
			if( SumAccessInfo.getUseId() == (byte)'Y' )
				gnGtEncPwd.addInt(prefix+"USERID", Integer.parseInt(user) );
			else
				gnGtEncPwd.addString(prefix+"USER_SHORT_NAME", user);
			gnGtEncPwd.call(null);
		}
		catch( NumberFormatException nfe )
		{
			delOnRelease = false;
			throw new UamsOperationException("SunManagerImpl error: String "+user+" is invalid user id");
		}
		catch( Exception e )
		{
			throw new UamsOperationException("SunManagerImpl error: Tuxedo service gnGtEncPwd failed");
		}
		try
		{
			checkError(gnGtEncPwd);
			pwd = gnGtEncPwd.getStringDef(prefix+"USER_PASSWORD", "");
		}
		catch( UamsException e )
		{
			pwd = "";
		}
	}
	
	try
	{
		gnVerUser.addInt(prefix+"OPERATOR_ID", operatorId );
		gnVerUser.addByte(prefix+"TRANSACTION_MODE", transactionMode);
		gnVerUser.addString(prefix+"RUN_DATE", sysDate);
		gnVerUser.addByte(prefix+"USEID",SumAccessInfo.getUseId());
		gnVerUser.addString(prefix+"USERPASSWORD", pwd);
		if( SumAccessInfo.getUseId() == (byte)'Y' )
			gnVerUser.addInt(prefix+"USERID", Integer.parseInt(user) );
		else
			gnVerUser.addString(prefix+"USER_SHORT_NAME", user);
		gnVerUser.call(null);
	}
	catch( NumberFormatException nfe )
	{
		delOnRelease = false;
		throw new UamsOperationException("SunManagerImpl error: String "+user+" is invalid user id");
	}
	catch( Exception e )
	{
		throw new UamsOperationException("SunManagerImpl error: Tuxedo service gnVerUser failed");
	}
	delOnRelease = false;
	checkError(gnVerUser);

	}
	finally
	{
		// Runs on every exit after the session was taken. The gnVerUser reply read below is taken
		// from the service object after the session is handed back.
		jPoolSec.releaseResource(joltS, delOnRelease);
	}

	byte userValidInd  = gnVerUser.getByteDef(prefix+"USERVALIDIND", (byte)' ');
	byte passValidInd = gnVerUser.getByteDef(prefix+"PASSVALIDIND", (byte)' ');
	byte passExpireInd = gnVerUser.getByteDef(prefix+"PASSEXPIREIND", (byte)' ');
	byte userLockInd  = gnVerUser.getByteDef(prefix+"LOCKIND", (byte)' ');

	// Both the user and the password must be marked 'Y'; anything else, including a missing field,
	// is a wrong user/password.
	if( userValidInd != 'Y' || 
		passValidInd != 'Y' )
		throw new UamsNotFoundException("Wrong user/password.");
	
	// Only 'N' clears the expire and lock bits, so a missing indicator (blank default) sets them.
	// Expired and locked gives 0x20 | 0x200 | 0x02 = 0x222.
	long userFlags = UamsUserInfo.ACCOUNT_ACTIVE;
	if( passExpireInd != 'N' )
		userFlags |= UamsUserInfo.CREDENTIAL_EXPIRED;
	if( userLockInd != 'N' )
		userFlags |= UamsUserInfo.ACCOUNT_LOCKED;

	String envMarketCode = "";
	String profileId = "";
	
	if( workEnv != null &&
		!workEnv.equals("") )
	{
		// Market code and profile come from the environment entry matching workEnv. No match, or
		// no environment, leaves both empty.
		int cnt = checkEnv(workEnv, gnVerUser);
		if( cnt != -1 )
		{
			envMarketCode = gnVerUser.getStringItemDef(prefix+"ENV_MARKET_CODE",cnt, "");
			profileId =  gnVerUser.getStringItemDef(prefix+"PROFILE_ID", cnt, "");
		}
	}
	
	String userFullName = gnVerUser.getStringDef(prefix+"USERFULLNAME", "");

	UamsUser userObj = new UamsUserImpl(userName);
	userObj.setFlags(userFlags);
	Hashtable env_pairs = null;
	// A profile found for the working environment becomes the single role. Otherwise all
	// environments go into a table under ENV_TABLE_KEY, keyed by code, holding description,
	// profile and WSN address. A repeated code keeps the last entry.
	if( profileId != null &&
		!profileId.equals("") )
		userObj.addRole(profileId);
	else
	{
		env_pairs = new Hashtable();
		int cnt = gnVerUser.getOccurrenceCount(prefix+"ENVARRAYENV_CODE");
		for( int c=0; c < cnt;  c++ )
		{	
			String [] arr = new String[3];
			String env;
			env = gnVerUser.getStringItemDef(prefix+"ENVARRAYENV_CODE", c, "" );
			arr[0] = gnVerUser.getStringItemDef(prefix+"ENV_DESCRIPTION", c, "" );
			arr[1] = gnVerUser.getStringItemDef(prefix+"PROFILE_ID", c, "" );
			arr[2] = gnVerUser.getStringItemDef(prefix+"ENV_WSNADDR", c, "");
			env_pairs.put(env,arr);
		}
	}
	
	// Unlike the flags above, only an explicit 'Y' marks the credential as expired; a blank
	// indicator does not.
	UamsCredential cred = m_credFactory.getInstance(pwd, passExpireInd=='Y');
	
	userObj.setCredentials(cred);
	UamsProperties prop = new UamsProperties();
	prop.put(prefix+"USERFULLNAME", userFullName);
	prop.put(prefix+"ENV_MARKET_CODE", envMarketCode);
	if( workEnv != null )
		prop.put("environment", workEnv);
	if( env_pairs != null )
		prop.put(ENV_TABLE_KEY, env_pairs);
	userObj.setProperties(prop);
	UamsUserUpdateFactory.updateUser(userObj, sysDate, workEnv, gnVerUser);
	return userObj;
}

/**
 * Returns the index of the first ENVARRAYENV_CODE entry equal to pEnv, or -1 when none matches or
 * the list is empty.
 */
protected int checkEnv(String pEnv, JoltRemoteService gnVerUser)
	throws UamsException
{
	int cnt = gnVerUser.getOccurrenceCount(prefix+"ENVARRAYENV_CODE");
	int c = 0;
	for( ; c < cnt; c++)
		if( pEnv.equals(gnVerUser.getStringItemDef(prefix+"ENVARRAYENV_CODE",c,""))
			)
			break;
	if( c >= cnt )
		c = -1;
	return c;
}

 /**
 *	Set new credentials for a specific user.
 *	Credentials already produced by the SUM credential factory
 *	are left unchanged.
 * 	@param user user object with all credentials
 * 	@exception UamsVerificationException illegal credential type, or
 *	the new credentials were in use before
 * 	@exception UamsException errors
 */
public void
setUser( Object session, 
		 UamsUser user )
	throws UamsVerificationException, UamsException
{
TRACE("setUser", user);

	UamsCredential cred = user.getCredentials();
	// Credentials made by the SUM factory are left as they are, with no Tuxedo call.
	if( m_credFactory.isInstanceOf(cred))
		return;
	String pwd = m_credFactory.getCredentialString(cred);
	if( pwd == null )
		throw new UamsVerificationException(
"SumManagerImpl error: illegal credential type for setUser() method.");

	boolean delOnRelease = true;
	JoltRemoteService gnChgPass;
	
	
	JoltSession joltS = null;
	try
	{
		joltS = (JoltSession)jPoolSec.getIndividualResource();
	}
	catch( Exception e )
	{
		throw new UamsOperationException("SunManagerImpl error: failed to get Jolt session: "+e.getMessage());
	}
	try
	{
		try
		{
			gnChgPass = new JoltRemoteService( gnChgPassName, joltS);
		}
	    catch( Exception e )
    	{
    		throw new UamsOperationException("SunManagerImpl error: security environment service gnChgPass not avaliable");
    	}
	
		try
		{
			gnChgPass.addInt(prefix+"OPERATOR_ID", operatorId);
			gnChgPass.addByte(prefix+"TRANSACTION_MODE", transactionMode);
			gnChgPass.addByte(prefix+"USEID", SumAccessInfo.getUseId());
	
			gnChgPass.addString(prefix+"USERPASSWORD", pwd );
			if( SumAccessInfo.getUseId() == 'Y' )
				gnChgPass.addInt(prefix+"USERID", 
								Integer.parseInt(user.getName()) );
			else
				gnChgPass.addString(prefix+"USER_SHORT_NAME", 
								user.getName());
			gnChgPass.call(null);
			// Cleared only after gnChgPass has returned, so the release below gets true for any
			// earlier failure.
			delOnRelease = false;
		}
		catch( Exception e )
	    {
    		throw new UamsOperationException("SunManagerImpl error: Tuxedo service gnChgPass failed");
    	}
	}
	finally
	{
		jPoolSec.releaseResource(joltS, delOnRelease);
	}
	// Checked after the session is released; the reply stays on the service object.
	checkError(gnChgPass);

	// A reply without PASSEXSTIND is treated as a reused password and rejected.
	byte passExstInd = gnChgPass.getByteDef(prefix+"PASSEXSTIND", (byte)'Y');
	if( passExstInd == 'Y' )
		throw new UamsVerificationException(
"SumManagerImpl error: new credentials for user "+user.getName()+" were in use before."); 
}

public UamsEnumeration 
getUsers(Object session, String filter, 
		 long   max)
	throws UamsException
{
	throw new 
UamsOperationException("SumManagerImpl error: there are no Tuxedo services to support getUsers method"); 
}

/**
 *	Add a new role. Not supported: always throws.
 * 	@param role user/(host)/role/properties set
 * 	@exception UamsException always
 */
public void addRole( Object session, 
					 UamsRole role )
	throws UamsException
{
	throw new 
UamsOperationException("SumManagerImpl error: there are no Tuxedo services to support addRole method"); 
}

	
/**
 *	Remove role.
 *	This is convinient method, providing the same functionality with
 *	removeRole( Object, String ).
 * 	@param role role Principal object
 * 	@exception UamsException errors
 */
public void removeRole( Object session, 
						java.security.Principal role )
    throws UamsException
{
	removeRole( session, role.getName() );
}

/**
 *	Remove role. Not supported: always throws.
 * 	@param role role name
 * 	@exception UamsException always
 */
public void removeRole( Object session, 
						String role )
    throws UamsException
{
	throw new 
UamsOperationException("SumManagerImpl error: there are no Tuxedo services to support removeRole method"); 
}


/**
 *	Get a specific role.
 *	This is convinient method, providing the same functionality with
 *	getRole( Object, String ).
 * 	@return role user/(host)/role/properties set
 * 	@param role role Principal object
 * 	@exception UamsException errors
 */
public UamsRole 
getRole( Object session, 
		 java.security.Principal role )
    throws UamsException
{
	return getRole( session, role.getName() );
}
	

/**
 *	Get a specific role. Not supported: always throws.
 * 	@param role role name
 * 	@exception UamsException always
 */
public UamsRole 
getRole( Object session, 
		 String role )
    throws UamsException
{
	throw new 
UamsOperationException("SumManagerImpl error: there are no Tuxedo services to support getRole method"); 
}



/**
 *	Set new properties and/or users for a specific role.
 *	Not supported: always throws.
 * 	@param role user/(host)/role/properties set
 * 	@exception UamsException always
 */
public void setRole( Object session, 
					 UamsRole role )
    throws UamsException
{
	throw new 
UamsOperationException("SumManagerImpl error: there are no Tuxedo services to support setRole method"); 
}


/**
 *	Get list of roles. Not supported: always throws.
 * 	@param filter LDAP-style name filter
 * 	@param max maximum number of entities to be returned
 * 	@exception UamsException always
 */
public UamsEnumeration
getRoles( Object session, 
		  String filter, 
		  long   max)
    throws UamsException
{
	throw new 
UamsOperationException("SumManagerImpl error: there are no Tuxedo services to support getRoles method"); 
}

/**
 * Any positive ERR_COUNTER in the reply is treated as failure. The field name carries no prefix,
 * unlike the others.
 */
private void checkError(JoltRemoteService service) throws UamsException
{
	int errCounter = service.getIntDef("ERR_COUNTER", 0);
	if( errCounter > 0 )
	{
		throw new UamsOperationException("SumManagerImpl: unexpected error executing "+
										 service.getName()+" service.");
	}
}

/**
 * Left empty, so trace calls produce no output.
 */
protected void     TRACE(String method, Object o)
{
}

}
