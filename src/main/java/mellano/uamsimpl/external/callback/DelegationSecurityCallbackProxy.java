/*
 * Implements SecurityCallback by passing each call on to a second SecurityCallback whose class
 * name comes from the properties given to init. init stores the name and properties and reads the
 * trace, supported-activities and singleton settings. It then tries to load and initialize the
 * delegate through Class.forName; if the class is not found, it only logs that. Every interface
 * method first calls createDelegateCallbackInstance, which either reuses the current delegate or
 * loads a fresh one through the thread's context class loader. init must therefore run first,
 * because later loading depends on the class name, name and properties it stores.
 */
package mellano.uamsimpl.external.callback;

import mellano.uams.UamsOperationException;
import mellano.uams.log.UamsLog;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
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

public class DelegationSecurityCallbackProxy implements SecurityCallback 
{
    public static final String PN_DELEGATED_CALLBACK_CLASS_NAME = "delegated.callback.class";
    public static final String PN_SUPPORTED_ACTIVITIES = "supported.activities";
    public static final String PN_SINGLETONE_MODE = "singletone.mode";
    /**
     * By default one delegate instance is created and reused for every later call.
     */
    public static final boolean DEF_SINGLETONE_MODE = true;
    /**
     * Activity mask used when the supported.activities property is absent; it only matters when
     * checkSupportedActivities cannot reach a delegate.
     */
    public static final long DEF_SUPPORTED_ACTIVITIES = 1L;
    protected String PN_TRACE = "trace";
    protected boolean toTrace = false;
    protected String m_customizedCallbackClassName = null;
    protected SecurityCallback m_customizedCallback = null;
    protected Properties m_props = null;
    /**
     * Bit mask of activities this proxy itself accepts; checkSupportedActivities tests requests
     * against it only when the delegate cannot be created.
     */
    protected long m_activities = 0;
    /**
     * When true, createDelegateCallbackInstance keeps the first delegate it gets; when false, each
     * call loads, instantiates and initializes a new delegate before forwarding.
     */
    protected boolean m_singletoneMode;
    protected String m_name = null;
    
    public DelegationSecurityCallbackProxy() {}
    
    public void init(String name, Properties props) throws OperationException
    {
        m_props = props;
        m_name = name;
        
        // new Boolean(String) is true only for "true" in any letter case, so a missing or
        // misspelled value turns tracing off.
        toTrace = new Boolean(props.getProperty(PN_TRACE)).booleanValue();        
        
        // A non-numeric value makes Long.parseLong throw NumberFormatException here, outside the
        // try below, so it leaves init unwrapped rather than as an OperationException.
        String temp = props.getProperty(PN_SUPPORTED_ACTIVITIES);
        if (temp == null) m_activities = DEF_SUPPORTED_ACTIVITIES;
        else m_activities = Long.parseLong(temp);
        
        temp = props.getProperty(PN_SINGLETONE_MODE);
        if (temp == null) m_singletoneMode = DEF_SINGLETONE_MODE;
        else m_singletoneMode = new Boolean(temp).booleanValue();  
        
        m_customizedCallbackClassName = 
            props.getProperty(PN_DELEGATED_CALLBACK_CLASS_NAME, null);
        // The class name is required because both init and createDelegateCallbackInstance load the
        // delegate by this name.
        if(m_customizedCallbackClassName == null) 
            throw new OperationException("Not configured: " + PN_DELEGATED_CALLBACK_CLASS_NAME);
       
        try
        {
            // Class.forName resolves through this class's own loader; if that fails, init only
            // logs and leaves the delegate unset, and the first forwarded call retries through the
            // context class loader.
            Class customizedCallbackClass = Class.forName(m_customizedCallbackClassName);
            m_customizedCallback = (SecurityCallback) customizedCallbackClass.newInstance();
            m_customizedCallback.init(name,props);
        }
        catch(ClassNotFoundException e)
        {
            DebugLog.log(UamsLog.S_UAMS_INFO,UamsLog.F_UAMS_LOGIN_SERVICE,m_customizedCallbackClassName +
                " class was not found during " + getClass().getName() + " init");
        }
        catch(Exception e)
        {
            // Instantiation, cast or delegate init failures are rethrown with only their message;
            // the original exception is not attached.
            throw new OperationException(e.getMessage());
        }
    }

    public String bind(String sessionToken, String gssToken) 
        throws SessionValidationException, OperationException 
    {
        createDelegateCallbackInstance();
        return m_customizedCallback.bind(sessionToken,gssToken);
    }

    public void changePassword(String sessionToken, String userName, 
           char[] oldPassword, char[] newPassword)
        throws IllegalArgumentException, SessionValidationException, 
            SecurityViolationException,ActivityNotSupportedException,
            OperationException 
    {
        createDelegateCallbackInstance();
        m_customizedCallback.changePassword(sessionToken, userName,oldPassword,newPassword);
    }
    
    /**
     * Answers from the delegate when it can be created, otherwise from the local mask: every
     * requested bit must be set in m_activities, e.g. mask 5 (binary 101) accepts 4 since ~5 & 4
     * is 0, but rejects 2 since ~5 & 2 is 2.
     */
    public boolean checkSupportedActivities(long activities)
    {
        try
        {
            createDelegateCallbackInstance();
        }
        catch(OperationException e)
        {
            // Creation failure is logged as a warning and not rethrown, because this method
            // declares no checked exceptions.
            DebugLog.log(UamsLog.S_UAMS_WARNING,UamsLog.F_UAMS_LOGIN_SERVICE,
                "Failed to create delegated callback instance for " + m_name);
            return (((~m_activities)&activities) == 0);
        }
        
        // Once a delegate exists, its own answer replaces the local mask check.
        if(m_customizedCallback != null)
        {
            return m_customizedCallback.checkSupportedActivities(activities);
        }
        return (((~m_activities)&activities) == 0);
    }

    public AuthorizationResult getAuthzDecision(String authzToken, String authzResource, 
        Map authzDecisionArgs)
        throws SessionValidationException, ActivityNotSupportedException, 
            OperationException 
    {
        createDelegateCallbackInstance();
        return m_customizedCallback.getAuthzDecision(authzToken,authzResource, authzDecisionArgs);
    }

    public Object getSessionObject(String sessionToken)
        throws SessionValidationException, OperationException 
    {
        createDelegateCallbackInstance();
        return m_customizedCallback.getSessionObject(sessionToken);
    }

    public String getUserName(String sessionToken)
        throws SessionValidationException, OperationException 
    {
        createDelegateCallbackInstance();
        return m_customizedCallback.getUserName(sessionToken);
    }

    public Map getUserProfile(String sessionToken) 
        throws SessionValidationException, ActivityNotSupportedException, 
            OperationException 
    {
        createDelegateCallbackInstance();
        return m_customizedCallback.getUserProfile(sessionToken);
    }

    public boolean isTokenValid(String sessionToken) throws OperationException 
    {
        createDelegateCallbackInstance();
        return m_customizedCallback.isTokenValid(sessionToken);
    }

    public SecurityLoginResponse login(SecurityLoginContext loginContext,
         SecurityLoginInputData loginData)
        throws ActivityNotSupportedException 
    {
        // login declares only ActivityNotSupportedException, so a creation failure is returned as
        // a response with FAILURE status that carries a new OperationException with the same
        // message.
        try
        {
            createDelegateCallbackInstance();
        }
        catch(OperationException e)
        {
            loginContext.setStatus(SecurityLoginContext.FAILURE);
            OperationException oe = new OperationException(e.getMessage());
            return new SecurityLoginResponse(loginContext,oe);
        }
        return m_customizedCallback.login(loginContext, loginData);
    }

    public boolean logout(String sessionToken) throws ActivityNotSupportedException 
    {
        try
        {
            createDelegateCallbackInstance();
        }
        catch(OperationException e)
        {
            // A delegate that cannot be created is reported as an unsuccessful logout rather than
            // an exception.
            return false;
        }
        return m_customizedCallback.logout(sessionToken);
    }

    public void refreshSession(String sessionToken)
        throws SessionValidationException, ActivityNotSupportedException,
            OperationException 
    {
        createDelegateCallbackInstance();
        m_customizedCallback.refreshSession(sessionToken);
    }

    /**
     * The instance is created first so there is a delegate to terminate; in non-singleton mode
     * this means a fresh instance is loaded, initialized and then terminated.
     */
    public void terminate() throws OperationException 
    {
        createDelegateCallbackInstance();
        m_customizedCallback.terminate();
        // Clearing the reference makes the next forwarded call load and initialize a new delegate
        // even in singleton mode.
        m_customizedCallback = null;
    }

    public boolean validatePassword(String sessionToken, String userName, 
        char[] oldPassword, char[] newPassword)
        throws SessionValidationException,SecurityViolationException,
            ActivityNotSupportedException, OperationException 
    {
        createDelegateCallbackInstance();
        return m_customizedCallback.validatePassword(sessionToken, userName, oldPassword, newPassword);
    }
    
    protected void createDelegateCallbackInstance() throws OperationException
    {
        // Reuse applies only in singleton mode and only once a delegate exists; otherwise the
        // steps below replace m_customizedCallback.
        if(m_customizedCallback != null && m_singletoneMode) return;
        
        // Load the delegate through the current thread's context class loader
        ClassLoader currentThreadClassLoader = Thread.currentThread().getContextClassLoader(); 
        try
        {
            Class customizedCallbackClass = 
                currentThreadClassLoader.loadClass(m_customizedCallbackClassName);
            
            m_customizedCallback = (SecurityCallback) customizedCallbackClass.newInstance();
            // The delegate is initialized with the same name and properties that init received, so
            // each new instance sees identical configuration.
            m_customizedCallback.init(m_name,m_props);
            DebugLog.log(UamsLog.S_UAMS_INFO,UamsLog.F_UAMS_LOGIN_SERVICE,
                m_customizedCallbackClassName + " class instance was created by " + 
                    currentThreadClassLoader);
        }
        catch(ClassNotFoundException e)
        {
            // A class that is not found is reported with the class name and the loader that
            // searched for it, and is thrown without being logged.
            UamsOperationException uoe = new UamsOperationException(1800001,
                new String[]{m_customizedCallbackClassName,currentThreadClassLoader.toString()},e);
            throw new OperationException(uoe.getMessage());
        }
        catch(Exception e)
        {
            // Any other failure, such as instantiation, cast or delegate init, is logged at error
            // level before being rethrown as an OperationException that carries only the message.
            UamsOperationException uoe = new UamsOperationException(1800002,
                new String[]{m_customizedCallbackClassName},e);
            DebugLog.log(UamsLog.S_UAMS_ERROR,UamsLog.F_UAMS_LOGIN_SERVICE,uoe);
            throw new OperationException(uoe.getMessage());
        }
    }
}
