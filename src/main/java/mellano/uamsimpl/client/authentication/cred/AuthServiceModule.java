package mellano.uamsimpl.client.authentication.cred;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;

/**
 * UAMS service module that creates AuthServiceImpl services
 * configured from the module's configuration properties.
 */

public class AuthServiceModule extends UamsAbstractModule {
     /**
      * Configuration paramterers interface that serves as a
      * shallow cache for configuration paramaters of
      * this module.
      */
     protected UamsConfigProperties m_config = null;

     /**
      * @see mellano.uams.module.UamsAbstractModule#init(UamsModuleManagmentContext, UamsConfigProperties)
      */
     public void init(final  UamsModuleManagmentContext ctx, final UamsConfigProperties props)
         throws UamsOperationException
     {
           super.init(ctx,props);
           m_config = props;
     }

     /**
      * @see mellano.uams.module.UamsAbstractModule#terminate()
      */
     public void terminate() throws UamsOperationException
     {
           super.terminate();
           m_config = null;
     }

     /**
      * @see mellano.uams.module.UamsAbstractModule#createService()
      */
      protected UamsService createService() throws UamsOperationException
      {
           // MyAuthServiceImpl reads this module's m_config, so services can only be created
           // between init and terminate; with m_config null, construction throws
           // NullPointerException.
           return new MyAuthServiceImpl();
      }
      /**
       * AuthServiceImpl that reads its parameters from the module configuration
       * instead of UamsSystem properties.
       */
      protected class MyAuthServiceImpl extends AuthServiceImpl
      {
           public MyAuthServiceImpl() throws UamsOperationException {
           	   myinit();
           }

           /**
            * Empty so the superclass constructor does not load UamsSystem properties; myinit runs
            * afterwards and takes settings from the module configuration.
            */
           protected void init() {}
           protected void myinit() throws UamsOperationException {
		// Each key falls back to the AuthServiceImpl built-in default when the module
		// configuration lacks it.
		m_url = m_config.getString(PN_AUTH_SERVICE_URL,m_url);
		m_cred = m_config.getString(PN_AUTH_SERVICE_CRED,m_cred);
		m_user = m_config.getString(PN_AUTH_SERVICE_USER,m_user);
            	m_beanHomeName = m_config.getString(PN_AUTH_SERVICE_HOMENAME,m_beanHomeName);
            	m_icFactory = m_config.getString(PN_AUTH_SERVICE_ICFACTORY,m_icFactory);
           }
      }



}
