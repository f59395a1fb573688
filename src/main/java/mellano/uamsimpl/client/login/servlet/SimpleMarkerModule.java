/*
 * Provides a marker that reads the login ticket only from the UamsTicket request parameter.
 * Setting and removing a ticket do nothing, so this marker never writes a ticket to the response.
 * The marker service is created in init and dropped in terminate.
 */
package mellano.uamsimpl.client.login.servlet;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.servlet.UamsMarker;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class SimpleMarkerModule extends UamsAbstractModule {

    protected UamsService service = null;

    public SimpleMarkerModule() {
    }

    public UamsModuleDescriptor introduce() {
        return null;
    }

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
            throws UamsOperationException {
        service = createService();
    }

    public void terminate() throws UamsOperationException {
        service = null;
    }

    public UamsService getService() {
        return service;
    }

    protected UamsService createService() {
        return new SimpleMarker();
    }

    protected class SimpleMarker implements UamsMarker {

        /**
         * Returns null when the parameter is absent, which ServletLoginModule treats as an invalid
         * ticket.
         */
        public String getTicket(ServletRequest request) {
            String ticket = request.getParameter("UamsTicket");
            return ticket;
        }

        /**
         * Intentionally empty, so a successful login's ticket reaches the client only through
         * whatever the caller does with the returned context.
         */
        public void setTicket(ServletResponse response, String ticket) {
        }

        public void removeTicket(ServletResponse response, String ticket) {
        }
    }

}
