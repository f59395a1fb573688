/*
 * Implements session control from JVM-level properties instead of the module context. The
 * constructor creates the storage class and the constraint classes by reflection and resolves the
 * session class's (String, UamsUser) constructor. Any reflection failure prints a message and
 * throws UamsOperationException. Each public method calls init lazily before delegating to
 * PermanentSessionStorage, and init fetches the ticket helper once per instance. openSession keeps
 * constructing sessions until storage no longer finds the resulting name, then applies the
 * applicable constraints and stores the session.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsSystem;
import mellano.uams.UamsUser;
import mellano.uams.auth.UamsAuthentication;
import mellano.uams.auth.UamsTicketHelper;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uams.sessionctrl.UamsSessionCtrlService;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class UamsSessionCtrlServiceImpl implements UamsSessionCtrlService
{
	public static final String PN_SESSION_PERMANENT_STORAGE_CLASS = "session.storage.class";
	public static String DEFAULT_SESSION_PERMANENT_STORAGE_CLASS = "mellano.uamsimpl.server.sessionctrl.storage.RdbmsSessionStorage";
	public static final String PN_SESSION_CLASS = "session.class";
	public static String DEFAULT_SESSION_CLASS = "mellano.uamsimpl.server.sessionctrl.DefUamsSessionImpl";
	public static final String PN_SESSION_CONSTRAINTS = "session.constraints";

	protected PermanentSessionStorage storage           = null;
	protected Constructor sessionCtor               = null;
	protected UamsSessionConstraint[] registeredConstrs = null;
  protected UamsTicketHelper ticketHelper             = null;
  /**
   * Handed to getTicketHelper during init. It stays null unless assigned from outside this class
   * before the first call.
   */
  Object                     m_secret                 = null;

	  public UamsSessionCtrlServiceImpl() throws UamsException
      {
	  String sessionStorageClass = UamsSystem.getProperty(PN_SESSION_PERMANENT_STORAGE_CLASS
			  												, DEFAULT_SESSION_PERMANENT_STORAGE_CLASS);
	  try {
		  Class storageClass = Class.forName(sessionStorageClass);
		  // Requires a public no-argument constructor; newInstance also fails when the class is
		  // not a PermanentSessionStorage, through the cast.
		  this.storage = (PermanentSessionStorage) storageClass.newInstance();
	  } catch (Exception storageException) {
		  String msg = UamsException.getNestedMessage("Failed to get storage class.",storageException);
		  System.out.println(msg);
		  throw new UamsOperationException(msg);
	  }

    String sessionClassName = UamsSystem.getProperty(PN_SESSION_CLASS, DEFAULT_SESSION_CLASS);
		try {
			Class sessClass = Class.forName(sessionClassName);
			// The session class must expose a public constructor taking exactly (String,
			// UamsUser), which openSession calls with the requested name and the user.
			this.sessionCtor = sessClass.getConstructor(new Class[] {String.class, UamsUser.class});
		} catch (Exception sessionCtorException) {
			String msg = UamsException.getNestedMessage("Failed to get session Ctor.",sessionCtorException);
			System.out.println(msg);
			throw new UamsOperationException(msg);
            }
    String constraintsTabStr = UamsSystem.getProperty(PN_SESSION_CONSTRAINTS,"");
		// Space, tab and comma all separate names, so "a.X, b.Y" gives two tokens. The empty
		// default gives zero tokens and leaves registeredConstrs null.
		StringTokenizer st = new StringTokenizer(constraintsTabStr," \t,");
		int registeredClassesCount = st.countTokens();
		UamsSessionConstraint constr = null;
		if (registeredClassesCount > 0) this.registeredConstrs = new UamsSessionConstraint[registeredClassesCount];
    String constraintClassName = null;
		for ( int i = 0; i < registeredClassesCount; i++)
        {
		  constraintClassName = st.nextToken();
		  constr = null;
                try
                {
				  Class constraintClass = Class.forName(constraintClassName);
				  constr = (UamsSessionConstraint) constraintClass.newInstance();
                } catch (Exception constraintException) {
            	  String msg = UamsException.getNestedMessage("Failed to create "+constraintClassName,constraintException);
                  System.out.println(msg);
                  throw new UamsOperationException(msg);
                }
                this.registeredConstrs[i] = constr;
            }
			initFlag = true;
        }

  protected boolean initFlag = true;
  protected final boolean initRequired() { return initFlag; }
  /**
   * Double-checked under a class-wide lock, so concurrent first calls on any instance fetch the
   * ticket helper one at a time. Clearing the flag stops later calls from entering.
   */
  protected void init()
    {
    if (initFlag)
    {
    synchronized (UamsSessionCtrlServiceImpl.class)
      {
      if (initFlag)
        {
        this.ticketHelper = UamsAuthentication.getTicketHelper(m_secret);
        }
        initFlag = false;
      }
      }
    }

  public UamsSession openSession(Object reserved, String sessionName, UamsUser user, UamsPropertiesReader props)
    throws SessionConstraintViolationException, UamsException
        {
        if (initRequired()) init();
        UamsSession session = null;
		UamsSession s = null;
		
		// create sessions until the generated name is not already in use
		do
		{
			try
			{
				// A fresh instance is built on every pass, and its getName, not sessionName
				// itself, is what gets checked against storage.
				session = (UamsSession)this.sessionCtor.newInstance(new Object[]{sessionName, user});
			}
			catch (Exception e)
			{
				String msg = UamsException.getNestedMessage("Failed to create session",e);
                System.out.println(msg);
				throw new UamsOperationException(msg);
			}
			
			try
			{
				// If the name is already stored, s is non-null and the loop builds another
				// instance. The loop exits on UamsNotFoundException, or when storage returns null.
				s = getSession(reserved,session.getName());
			}
			catch (UamsNotFoundException unf)
			{
				break;
			}
			
		}while(s != null);
		
    // A null array, which happens when no constraint classes are configured, counts as zero
    // constraints.
    int len = (this.registeredConstrs == null) ? 0 : this.registeredConstrs.length;
		for (int i = 0; i < len; i++)
        {
			// Constraints are checked in the order they were listed in the property, and each one
			// applies only if it reports itself applicable to this session and these properties.
			if (registeredConstrs[i].isApplicableOn(session,props))
		  {
			  registeredConstrs[i].apply(session,props);
		  }
        }
        	storage.addSession(session);
            return session;
        }

    public UamsSession getSession(Object reserved, String sessionID)
        throws UamsException
        {
  	  if (initRequired()) init();
        return storage.getSession(sessionID);
	  }

    public void setSession(Object reserved, UamsSession session) throws UamsException
        {
  	  if (initRequired()) init();
        storage.setSession(session);
        }

    public void closeSession(Object reserved, String sessionID)
        throws UamsException
        {
  	  if (initRequired()) init();
		storage.removeSession(sessionID);
        }
    
    public UamsEnumeration getSessions(Object reserved, String filter, int max) throws UamsException
    {
  	  if (initRequired()) init();
     return storage.getSessions(filter,max);
  	}

    public UamsEnumeration getNames(Object reserved, String filter, int max) throws UamsException
    {
  	  if (initRequired()) init();
      ArrayList list = new ArrayList();
      // Fetches whole sessions up to max and keeps only their names, so the result is never longer
      // than what storage returned.
      UamsEnumeration sess = storage.getSessions(filter,max);
      while (sess.hasMore())
      {
        UamsSession s = (UamsSession)sess.next();
        list.add(s.getName());
      }
      return new UamsArrayEnumeration((String[])list.toArray(new String[list.size()]));
    }

    public void closeSessions(Object reserved, String filter)
      throws UamsException
      {
  	  if (initRequired()) init();
      storage.closeSessions(filter);
      }

    public void resetIdleTime(Object reserved, String sessionID)
      throws UamsException
      { 
  	  if (initRequired()) init();
      storage.resetIdleTime(sessionID);
      }
    
    public void resetIdleTime(Object reserved, UamsSession session)
      throws UamsException
      {
  	  if (initRequired()) init();
      // Writes back the whole session rather than just its idle time.
      storage.setSession(session);
      }

    public int getSessionCount(Object reserved, String userID) 
    	throws UamsException
    {
  	  if (initRequired()) init();
	  // The count is found by walking the enumeration, so the cost grows with the number of this
	  // user's sessions.
	  UamsEnumeration sessions = storage.getSessionByUID(userID);
	  int count = 0;
	  while(sessions.hasMore())
	  {
	   count++;
	   sessions.next();
    }
	return count;
    }
}
