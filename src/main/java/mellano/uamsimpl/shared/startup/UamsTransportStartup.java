package mellano.uamsimpl.shared.startup;

import mellano.uamsimpl.shared.utils.UamsServerStartup;

import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * This class is a Servlet Context Listener which starts the UAMS server when
 * the servlet context is initialized.
 */
public class UamsTransportStartup implements ServletContextListener {

    /**
     * Nothing is stopped or released when the context is destroyed.
     */
    public void contextDestroyed(ServletContextEvent event) {
    }

    /**
     * This runs before the web application's servlets and filters are initialized, so the server
     * starts first.
     */
    public void contextInitialized(ServletContextEvent event) {
        Logger loger = Logger.getLogger("com.bea.weblogic.domain");
        loger.info("\n***********************\n* start UAMS server *\n***********************\n");
        UamsServerStartup.main(null);
    }
}
