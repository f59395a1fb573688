/*
 * Reads session timeouts from module properties, given in seconds and stored in milliseconds, and
 * exposes a factory service that builds UamsSessFactorySession objects from specs. For a
 * BaseSessionSpec, the owner's own timeout properties override the module defaults, and an
 * impersonated login overrides them again when impersonation timeouts are configured. For an
 * UpdateableIdleSessionSpec, a template that is already a factory session is reused as is; any
 * other template is copied with the general idle timeout. In both cases the template's last touch
 * time is then set on the result. The factory reads the module's fields, so init must run first.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;
import mellano.uams.UamsService;
import mellano.uams.UamsUser;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Enumeration;

public class UamsSessionFactoryModule extends UamsAbstractModule
{
    public static final String PN_EXPIRATION = "session.expiration.timeout";
    /**
     * Seconds: 7200 is two hours, and 15*60 is fifteen minutes.
     */
    protected int DEFAULT_EXPIRATION = 7200;
    public static final String PN_IDLE = "session.idle.timeout";
    protected int DEFAULT_IDLE = 15*60;
    protected long generalIdleTimeout = -1;

    public static final String PN_IMPERSONATION_EXPIRATION = "impersonation.session.expiration.timeout";
    public static final long DEFAULT_IMPERSONATION_EXPIRATION = -1;
    public static final String PN_IMPERSONATION_IDLE = "impersonation.session.idle.timeout";
    public static final long DEFAULT_IMPERSONATION_IDLE = -1;
    protected long m_impersonationExpiration;
    protected long m_impersonationIdle;

    protected long generalExpirationTimeout = -1;
    protected UamsService service = createService();
    protected Object m_secret = null;

    public UamsSessionFactoryModule()
    {
    }

    public UamsModuleDescriptor introduce() {
        return null;
    }

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException {
        // Converts seconds to milliseconds, so the default 7200 becomes 7,200,000.
        this.generalExpirationTimeout = 1000 * props.getInt(PN_EXPIRATION, this.DEFAULT_EXPIRATION);
        this.generalIdleTimeout = 1000 * props.getInt(PN_IDLE, this.DEFAULT_IDLE);
        // The default of -1 becomes -1000 here, which fails the "> -1" test in createInstance and
        // disables the override. A configured 0 passes that test and yields a 0 ms timeout.
        m_impersonationExpiration = 1000 * props.getLong(PN_IMPERSONATION_EXPIRATION, DEFAULT_IMPERSONATION_EXPIRATION);
        m_impersonationIdle = 1000 * props.getLong(PN_IMPERSONATION_IDLE, DEFAULT_IMPERSONATION_IDLE);
    }

    public void terminate() throws UamsOperationException {
        this.service = null;
    }

    public void activate() throws UamsOperationException {
        super.activate();
    }

    public void deactivate() throws UamsOperationException {
        super.deactivate();
    }

    public UamsService getService() {
        return this.service;
    }

    /**
     * Create a new instance of the service.
     * - override if needed.
     *
     * @return an instance of the service.
     * @ovveride
     */
    protected UamsService createService() {
        return new SessionFactory();
    }

    /**
     * Service class.
     */
    protected class SessionFactory implements UamsSessionFactory {
        /**
         * Both getters return milliseconds, as computed in init.
         */
        public long getExpirationTimout() {
            return UamsSessionFactoryModule.this.generalExpirationTimeout;
        }

        public long getIdleTimeout() {
            return UamsSessionFactoryModule.this.generalIdleTimeout;
        }

        protected boolean isSupportedSpec(UamsSessionSpec spec) {
            if (spec instanceof BaseSessionSpec)
                return true;
            if (spec instanceof UpdateableIdleSessionSpec)
                return true;
            return false;
        }

        public UamsSession createInstance(UamsSessionSpec spec)
                throws UamsOperationException {
        	UamsSessFactorySession newSession = null;
            if (spec instanceof BaseSessionSpec) {
                BaseSessionSpec   basespec     = (BaseSessionSpec) spec;
                UamsUser          owner        = basespec.getOwner();
                Long              userExpirationTimeOut = null;
                Long              userIdleTimeOut = null;
                Object            tmp          = null;
                    // The value is read through toString as whole seconds: "3600" gives 3,600,000
                    // ms. A non-numeric value is logged, and the field stays null so the module
                    // default applies.
                    tmp     = owner.getProperty("SessionExpirationTime");
                    if(tmp != null)
                    {
                    	try
						{
							userExpirationTimeOut = new Long(tmp.toString()) * 1000;
						}
						catch (Exception e) {
		               	  DebugLog.log( UamsLog.S_AUDIT_LOW, UamsLog.F_UAMS_SESSION_CONTROL, 
								   "Session Expiration time in user properties not defined properly. Using default expiration time.");
						}
                    }
                    tmp     = owner.getProperty("SessionIdleTime");
                    if(tmp != null)
                    {
                    	try
						{
							userIdleTimeOut = new Long(tmp.toString()) * 1000;
						}
						catch (Exception e) {
		               	  DebugLog.log( UamsLog.S_AUDIT_LOW, UamsLog.F_UAMS_SESSION_CONTROL, 
								   "Session Idle time in user properties not defined properly. Using default expiration time.");
						}
                    }
                    //Check if the session is an impersonated login ticket
                    if ( (owner.getProperty("ImpersonatedLogin") != null))
                    {
                    	// Casts to Boolean, so a non-Boolean value here throws ClassCastException
                    	// out of createInstance.
                    	boolean impersonation = (boolean) ((Boolean)owner.getProperty("ImpersonatedLogin"));
                    	if (impersonation)
                    	{
                    		// Impersonation values replace any per-user values already read.
                    		// Precedence is impersonation setting, then user property, then module
                    		// default.
                    		if(m_impersonationExpiration > -1)
                    		{
                    			userExpirationTimeOut = m_impersonationExpiration;
                    		}
                    		if(m_impersonationIdle > -1)
                    		{
                    			userIdleTimeOut = m_impersonationIdle;
                    		}
                    		
                    	}
                    }

                    long exparationTimeOut = (userExpirationTimeOut != null)?userExpirationTimeOut : generalExpirationTimeout;
                    long idleTimeOut = (userIdleTimeOut != null)?userIdleTimeOut : generalIdleTimeout;
                    newSession = new UamsSessFactorySession(basespec.getSessionName(), owner.getName(), exparationTimeOut, idleTimeOut);
                UamsProperties uprops = owner.getProperties();
                // A session always gets a properties object, which is empty when the owner has
                // none.
                newSession.setProperties((uprops == null) ? new UamsProperties() : uprops);
                Enumeration uRs = owner.getRoles();
                while (uRs.hasMoreElements())
                    newSession.addRole(uRs.nextElement());
            }
            else if (spec instanceof UpdateableIdleSessionSpec) {
                UpdateableIdleSessionSpec upIdSpec = (UpdateableIdleSessionSpec)spec;
                UamsSession templateSess = upIdSpec.getTemplateSession();
                // The template object itself is returned, so setting the last touch time below
                // changes the caller's template.
                if (templateSess instanceof UamsSessFactorySession)
                    newSession = (UamsSessFactorySession)templateSess;
                else{
                    newSession = new UamsSessFactorySession(templateSess.getName(), templateSess.getUserName());
                    UamsProperties uprops = templateSess.getProperties();
                    newSession.setProperties((uprops == null) ? new UamsProperties() : uprops);
                    newSession.setProperties((uprops == null) ? new UamsProperties() : uprops);
                    newSession.setExpiration(templateSess.getExpiration());
                    // Creation time is derived backwards from expiration. For example, an
                    // expiration of 10,000,000 with a 7,200,000 timeout gives a creation time of
                    // 2,800,000.
                    newSession.setCreationTime(newSession.getExpiration() - generalExpirationTimeout);
                    newSession.setIdleTimeout(generalIdleTimeout);
                    newSession.setProperties((uprops == null) ? new UamsProperties() : uprops);
                    Enumeration uRs = templateSess.getRoles();
                    while (uRs.hasMoreElements())
                        newSession.addRole(uRs.nextElement());
                }
                newSession.setLastTouchTime(upIdSpec.getLastTouchTime());
            }
            else if (isSupportedSpec(spec))
            	return null;
            else
                throw new UamsOperationException("Unsupported spec class: " + spec.getClass().getName());
          // Null when the spec matched neither branch but isSupportedSpec accepted it.
          return newSession;
        }
    }
}
