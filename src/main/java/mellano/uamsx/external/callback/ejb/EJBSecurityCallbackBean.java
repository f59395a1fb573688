package mellano.uamsx.external.callback.ejb;

import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.authz.AuthorizationResult;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.external.sess.SessionValidationException;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * This class represents an EJB based security callback.
 */
public class EJBSecurityCallbackBean
    implements SessionBean, SecurityCallback {

    /**
     * The name of the property that contains the delegate implementation
     * class.
     */
    public static final String PN_CALLBACK_IMPL_CLASS
        = "security.callback.class";

    protected SessionContext m_ctx;
    /**
     * The delegate is transient, so it is excluded from serialized bean state. init creates it,
     * and ejbActivate recreates it after passivation between init and terminate.
     */
    protected transient SecurityCallback m_delegate = null;
    protected String m_name = null;
    protected String m_classname = null;
    protected Properties m_props = null;

    public void setSessionContext(SessionContext context)
        throws RemoteException, EJBException {
        m_ctx = context;
    }

    /**
     * Only ejbActivate does work, recreating the delegate. Every business method depends on
     * init having created m_delegate, or it throws NullPointerException.
     */
    public void ejbActivate()
        throws EJBException {
        if (m_props != null) {
            try {
                delegateInit();
            }
            catch (Exception e) {
                throw new EJBException(e);
            }
        }
    }

    public void ejbPassivate()
        throws EJBException {
    }

    public void ejbRemove()
        throws EJBException {
    }

    public void ejbCreate()
        throws CreateException, EJBException {
    }

    /**
     * Returns the name of the property that contains the delegate
     * implementation class.
     * By default this is {@link #PN_CALLBACK_IMPL_CLASS}.
     * Subclasses can override this method to return a different property.
     *
     * @return the name of the property that contains the delegate
     *         implementation class.
     */
    protected String getLookupPropertyName() {

        return PN_CALLBACK_IMPL_CLASS;
    } // getLookupPropertyName

    /**
     * @return the classname of the delegate implementation class.
     */
    protected String getDelgateClassname() {

        // The property is re-read on every call. With no properties yet, the last cached classname
        // (initially null) is returned.
        if (m_props != null) {
            m_classname = m_props.getProperty(getLookupPropertyName());
        }
        return m_classname;
    } // getDelgateClassname

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#init(String, Properties)
     * User can call the base implementation of this method.
     */
    public void init(String name, Properties p)
        throws OperationException {

        try {
            // The properties are cloned, so later changes by the caller do not reach the delegate.
            // A null p fails here and is rewrapped below.
            m_props = (Properties) p.clone();
            m_name = name;
            delegateInit();
        }
        catch (OperationException oe) {
            // caught and rethrown so this won't be caught on next
            // catch and wrapped in another one....
            throw oe;
        }
        catch (Exception e) {
            // Any other failure, such as a missing class or a failed instantiation, becomes an
            // OperationException carrying only the original message. Its type and cause are not
            // kept.
            throw new OperationException(e.getMessage());
        }
    } // init

    /**
     * Initializes the delegate.
     *
     * @throws InstantiationException  is thrown upon failure.
     * @throws IllegalAccessException is thrown upon failure.
     * @throws ClassNotFoundException is thrown upon failure.
     * @throws OperationException  is thrown upon failure.
     */
    protected void delegateInit()
        throws InstantiationException, IllegalAccessException,
        ClassNotFoundException, OperationException {

        if (m_delegate == null) {
            // The lock is on the class, so creation is serialized across all bean instances, but
            // each instance still gets its own delegate. Once set, a later init leaves the
            // existing delegate, and its name and properties, unchanged.
            synchronized (EJBSecurityCallbackBean.class) {
                if (m_delegate == null) {
                    // A missing class property makes Class.forName fail with NullPointerException.
                    // The delegate class needs an accessible no-argument constructor and must
                    // implement SecurityCallback.
                    m_delegate = (SecurityCallback) Class
                        .forName(getDelgateClassname()).newInstance();
                    // The delegate receives the cloned properties and the bean's name.
                    m_delegate.init(m_name, m_props);
                }
            }
        }
    } // delegateInit

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#changePassword(String,
     *      String, char[], char[])
     */
    public void changePassword(String session, String user,
                               char [] oldPassword, char [] newPassword)
        throws SecurityViolationException, IllegalArgumentException,
               SessionValidationException, ActivityNotSupportedException,
               OperationException {

        // All business methods forward directly to the delegate, which must exist (after init and
        // before terminate).
        m_delegate.changePassword(session, user, oldPassword, newPassword);
    } // changePassword

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#getAuthzDecision(String,
     *      String, java.util.Map)
     */
    public AuthorizationResult getAuthzDecision(String session, String resource,
                                                Map accessContext)
        throws SessionValidationException, ActivityNotSupportedException,
               OperationException {

        return m_delegate.getAuthzDecision(session, resource, accessContext);
    } // getAuthzDecision

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#getUserProfile(String)
     */
    public Map getUserProfile(String session)
        throws SessionValidationException,
               ActivityNotSupportedException,
               OperationException {

        return m_delegate.getUserProfile(session);
    } // getUserProfile

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#checkSupportedActivities(long)
     */
    public boolean checkSupportedActivities(long activities) {

        // The supported activities are whatever the delegate's own bitmask allows.
        return m_delegate.checkSupportedActivities(activities);
    } // checkSupportedActivities

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#isTokenValid(String)
     */
    public boolean isTokenValid(String session)
        throws OperationException {

        return m_delegate.isTokenValid(session);
    } // isTokenValid

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#login(SecurityLoginContext,
     *      SecurityLoginInputData)
     */
    public SecurityLoginResponse login(SecurityLoginContext ctx,
                                       SecurityLoginInputData data)
        throws ActivityNotSupportedException {

        return m_delegate.login(ctx, data);
    } // login

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#logout(String)
     */
    public boolean logout(String session)
        throws ActivityNotSupportedException {

        return m_delegate.logout(session);
    } // logout

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#refreshSession(String)
     */
    public void refreshSession(String session)
        throws SessionValidationException,
               ActivityNotSupportedException,
               OperationException {

        m_delegate.refreshSession(session);
    } // refreshSession

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#terminate()
     * User can call the base implementation of this method.
     */
    public void terminate()
        throws OperationException {

        // If the delegate's terminate throws, m_delegate stays set. Otherwise it is cleared, so a
        // later init builds a fresh delegate and a second terminate throws NullPointerException.
        m_delegate.terminate();
        m_delegate = null;
        m_props = null;
    } // terminate

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#validatePassword(String,
     *      String, char[], char[])
     */
    public boolean validatePassword(String session, String user,
                                    char [] oldPassword, char [] newPassword)
        throws SecurityViolationException, SessionValidationException,
               ActivityNotSupportedException, OperationException {

        return m_delegate.validatePassword(session, user, oldPassword, newPassword);
    } // validatePassword

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#getUserName(String)
     */
    public String getUserName(String session)
        throws SessionValidationException, OperationException {

        return m_delegate.getUserName(session);
    } // getUserName

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#getSessionObject(String)
     */
    public Object getSessionObject(String session)
        throws SessionValidationException, OperationException {

        return m_delegate.getSessionObject(session);
    } // getSessionObject

    /**
     * @see mellano.uamsx.external.callback.SecurityCallback#bind(String, String)
     */
    public String bind(String token, String ticket)
        throws SessionValidationException, OperationException {

        return m_delegate.bind(token, ticket);
    } // bind

} // EJBSecurityCallbackBean
