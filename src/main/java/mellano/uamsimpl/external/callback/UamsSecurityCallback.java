/*
 * Implements SecurityCallback by finding a UAMS service by name in init and passing every later
 * call to it with the same arguments and results. The service name comes from callback.service,
 * defaulting to "UamsSecurityCallback". The service found must itself be a SecurityCallback, and
 * init calls its init with the same name and properties. So init must run before any other method,
 * and after terminate the delegate reference is null.
 */
package mellano.uamsimpl.external.callback;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uamsx.external.ActivityNotSupportedException;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.SecurityViolationException;
import mellano.uamsx.external.authz.AuthorizationResult;
import mellano.uamsx.external.callback.SecurityCallback;
import mellano.uamsx.external.login.SecurityLoginContext;
import mellano.uamsx.external.login.SecurityLoginInputData;
import mellano.uamsx.external.login.SecurityLoginResponse;
import mellano.uamsx.external.sess.SessionValidationException;

import java.util.Map;
import java.util.Properties;

public class UamsSecurityCallback implements SecurityCallback
{
    public static final String PN_CALLBACK_SERVICE_LOOKUP_NAME = "callback.service";    
    
    protected SecurityCallback m_uamsDelegate = null;

    public UamsSecurityCallback()
    {
    }
    
    public void init(String name, Properties props) throws OperationException
    {
        // Because a default value is supplied, this property may be left out of configuration.
        String tmp = props.getProperty(
            PN_CALLBACK_SERVICE_LOOKUP_NAME, "UamsSecurityCallback");
            
        if (tmp == null)
            throw new OperationException("Not configured: " + PN_CALLBACK_SERVICE_LOOKUP_NAME);
            
        try
        {
            // The service found under this name must implement SecurityCallback, otherwise the
            // cast throws ClassCastException.
            m_uamsDelegate = (SecurityCallback)UamsSystem.getService(null,tmp);
        }
        catch(UamsException ex)
        {
            // A failed lookup is rethrown as OperationException carrying only the message.
            throw new OperationException(ex.getMessage());
        }
        
        // A lookup that finds nothing is reported by name rather than left to fail on the first
        // forwarded call.
        if (m_uamsDelegate == null)
            throw new OperationException("Service " + tmp + " not found");

        // The delegate is initialized with this callback's own name and properties, so
        // configuration meant for it must be in the same property set.
        m_uamsDelegate.init(name, props);
    }

    public String bind(String sessionToken, String gssToken) throws SessionValidationException, OperationException
    {
        return m_uamsDelegate.bind(sessionToken, gssToken);
    }

    public void changePassword(String sessionToken, String userName, char[] oldPassword, char[] newPassword) throws SessionValidationException, SecurityViolationException, IllegalArgumentException, ActivityNotSupportedException, OperationException
    {
        m_uamsDelegate.changePassword(sessionToken, userName, oldPassword, newPassword);
    }

    /**
     * The supported-activities answer is taken entirely from the delegate; this class keeps no
     * activity mask of its own.
     */
    public boolean checkSupportedActivities(long activities)
    {
        return m_uamsDelegate.checkSupportedActivities(activities);
    }

    public AuthorizationResult getAuthzDecision(String authzToken, String authzResource, Map authzDecisionArgs) throws SessionValidationException, ActivityNotSupportedException, OperationException
    {
        return m_uamsDelegate.getAuthzDecision(authzToken, authzResource, authzDecisionArgs);
    }

    public Object getSessionObject(String sessionToken) throws SessionValidationException, OperationException
    {
        return m_uamsDelegate.getSessionObject(sessionToken);
    }

    public String getUserName(String sessionToken) throws SessionValidationException, OperationException
    {
        return m_uamsDelegate.getUserName(sessionToken);
    }

    public Map getUserProfile(String sessionToken) throws SessionValidationException, ActivityNotSupportedException, OperationException
    {
        return m_uamsDelegate.getUserProfile(sessionToken);
    }

    public boolean isTokenValid(String sessionToken) throws OperationException
    {
        return m_uamsDelegate.isTokenValid(sessionToken);
    }

    /**
     * Login status and errors come back from the delegate's response unchanged.
     */
    public SecurityLoginResponse login(SecurityLoginContext loginContext, SecurityLoginInputData loginData) throws ActivityNotSupportedException
    {
        return m_uamsDelegate.login(loginContext, loginData);
    }

    public boolean logout(String sessionToken) throws ActivityNotSupportedException
    {
        return m_uamsDelegate.logout(sessionToken);
    }

    public void refreshSession(String sessionToken) throws SessionValidationException, ActivityNotSupportedException, OperationException
    {
        m_uamsDelegate.refreshSession(sessionToken);
    }

    /**
     * The delegate is terminated before the reference is dropped, so a failing terminate leaves
     * the reference in place.
     */
    public void terminate() throws OperationException
    {
        m_uamsDelegate.terminate();
        // After this, every forwarding method dereferences null until init runs again.
        m_uamsDelegate = null;
    }

    public boolean validatePassword(String sessionToken, String userName, char[] oldPassword, char[] newPassword) throws SessionValidationException, SecurityViolationException, ActivityNotSupportedException, OperationException
    {
        return m_uamsDelegate.validatePassword(sessionToken, userName, oldPassword, newPassword);
    }

}
