package mellano.uamsimpl.client.authentication.cred;

import mellano.uams.UamsCredential;
import mellano.uams.UamsException;
import mellano.uams.UamsSystem;
import mellano.uams.auth.UamsAuthenticationContext;
import mellano.uams.auth.UamsAuthenticationService;
import mellano.uamsimpl.server.ejb.srv.PublicService;
import mellano.uamsimpl.server.ejb.srv.PublicServiceHome;
import mellano.uamsimpl.shared.login.AuthContext;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * UamsAuthenticationService simple implementation, it acts as client for
 * the PublicService ejb (service layer) and
 * invokes PublicService.authenticate() method.
 */
public class AuthServiceImpl implements UamsAuthenticationService {
    /**
     * JNDI user name
     */
    protected String m_user = null;

    /**
     * JNDI password
     */
    protected String m_cred = null;

    /**
     * JNDI provider URL
     */
    protected String m_url = "t3://127.0.0.1";

    /**
     * JNDI name of Session home interface
     */
    protected String m_beanHomeName = "uams.PublicServiceHome";

    /**
     * JNDI initial context factory
     */
    protected String m_icFactory = "weblogic.jndi.TengahInitialContextFactory";

    /**
     * Name of property (configuration paramterer) of authentication service url
     */

    protected static final String PN_AUTH_SERVICE_URL = "authentication.service.url";
    /**
     * Name of property (configuration paramterer) of authentication service user
     */

    protected static final String PN_AUTH_SERVICE_USER = "authentication.service.user";

    /**
     * Name of property (configuration paramterer) of authentication service credential
     */
    protected static final String PN_AUTH_SERVICE_CRED = "authentication.service.cred";


    /**
     * Name of property (configuration paramterer) of authentication service home
     */
    protected static final String PN_AUTH_SERVICE_HOMENAME = "authentication.service.homename";

    /**
     * Name of property (configuration paramterer) of authentication service initial context factory
     */
    protected static final String PN_AUTH_SERVICE_ICFACTORY = "authentication.service.factory";


    /**
     * C'tor
     */
    public AuthServiceImpl() {
        // init() runs from this constructor, so a subclass override executes before the subclass's
        // own field initializers and constructor body.
        init();
    }

    /**
     * Initilizes the JNDI & EJB parameters from UamsSystem properties.
     */
    protected void init() {
        // Each setting keeps its field default when the property is absent.
        m_url = UamsSystem.getProperty(PN_AUTH_SERVICE_URL, m_url);
        m_cred = UamsSystem.getProperty(PN_AUTH_SERVICE_CRED, m_cred);
        m_user = UamsSystem.getProperty(PN_AUTH_SERVICE_USER, m_user);
        m_beanHomeName = UamsSystem.getProperty(PN_AUTH_SERVICE_HOMENAME, m_beanHomeName);
        m_icFactory = UamsSystem.getProperty(PN_AUTH_SERVICE_ICFACTORY, m_icFactory);
    }

    /**
     * C'tor
     *
     * @param user - JNDI user
     * @param cred - JNDI password
     * @param url - JNDI provider URL
     */
    public AuthServiceImpl(final String user, final String cred, final String url) {
        // This constructor skips init(), so no UamsSystem properties are read and home name and
        // factory keep their built-in defaults.
        m_user = user;
        m_cred = cred;
        m_url = url;
    }

    /**
     * @see mellano.uams.auth.UamsAuthenticationService#authenticate(UamsAuthenticationContext, String,
     *      UamsCredential, String, long, long, Object)
     */
    public UamsAuthenticationContext authenticate(UamsAuthenticationContext auth_ctx, final String name,
            final UamsCredential cred, final String target_name, final long req_flags, final long req_time,
            final Object in_data) {

        // Every call builds a fresh InitialContext, looks up the home, creates a bean and removes
        // it; nothing is cached between calls.
        Context ctx = null;
        PublicService exp = null;
        try {
            ctx = getInitialContext();
            final Object bean = ctx.lookup(m_beanHomeName);
            final PublicServiceHome bh = (PublicServiceHome) bean;
            exp = bh.create();
            auth_ctx = exp.authenticate(auth_ctx, name, cred, target_name, req_flags, req_time, in_data);
        } catch (final Exception e) {
            final String msg = UamsException.getNestedMessage("Exception: ", e);
            System.out.println(msg);
            auth_ctx = AuthContext.FAILURE_CTX;
        } finally {
            if (exp != null) {
                try {
                    exp.remove();
                } catch (final Exception e) {
                    System.out.println(UamsException.getNestedMessage("Exception: ", e));
                }
            }
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (final Exception e) {
                    System.out.println(UamsException.getNestedMessage("Exception: ", e));
                }
            }
        }
        return auth_ctx;
    }

    /**
     * Obtains the InitialContext using the configured initial context factory,
     * provider URL and, if a user is set, java.naming.security.principal &
     * java.naming.security.credentials values.
     *
     * @return javax.naming.InitialContext object for lookups of the PublicService home.
     * @throws Exception In case of any failure in any JNDI method.
     */
    protected Context getInitialContext() throws Exception {

        final Properties p = new Properties();
        p.put(Context.INITIAL_CONTEXT_FACTORY, m_icFactory);
        p.put(Context.PROVIDER_URL, m_url);
        // Principal and credentials are sent only when a user is set. A null credential is
        // replaced by an empty string, and that value stays in m_cred for later calls.
        if (m_user != null) {
            p.put(Context.SECURITY_PRINCIPAL, m_user);
            if (m_cred == null) {
                m_cred = "";
            }
            p.put(Context.SECURITY_CREDENTIALS, m_cred);
        }
        final Context ctx = new InitialContext(p);
        return ctx;
    }

}
