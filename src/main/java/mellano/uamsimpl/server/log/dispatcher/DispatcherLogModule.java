/*
 * Wires a dispatching log service into the module lifecycle. init resolves the writer log service
 * named by the logger property, and optionally an email alert service, through the management
 * context, then hands the properties to the service. activate starts the service's run loop on a
 * daemon thread. deactivate clears its toRun flag and interrupts that thread so a blocked take can
 * return. The service this module creates overrides init so that it only builds a fresh LogList,
 * so the thread started in activate is its consumer.
 */
package mellano.uamsimpl.server.log.dispatcher;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModule;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;

public class DispatcherLogModule extends UamsAbstractModule implements UamsModule {

    protected Thread m_thread = null;

    public UamsModuleDescriptor introduce()
    {
        return null;
    }

    public static final String PN_WRITER_LOGSERVICE_CLASS = "logger";

    public static final String PN_EMAIL_SERVICE = "email.service";

    public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
        throws UamsOperationException
    {
        super.init(ctx, props);

        String logger = props.getString(PN_WRITER_LOGSERVICE_CLASS, null);
        // The logger property is required, and init fails here before the service is touched.
        if(logger == null)
            throw new UamsConfigurationException("From DispatcherLogModule: Logger not defined");

        ((DispatcherLogService)m_service).m_logService = (UamsLogService)ctx.lookup(logger);

        String temp = props.getString(PN_EMAIL_SERVICE, null);
        // The email service is optional; without it m_alertService stays null and every alert or
        // failure notice in the service is skipped.
        if(temp != null)
        {
            UamsLogService emailService = (UamsLogService)ctx.lookup(temp);
            ((DispatcherLogService)m_service).setEmailService(emailService);
        }
        ((DispatcherLogService)m_service).setProps(props);
    }

    public void activate()
        throws UamsOperationException
    {
        super.activate();

        ((DispatcherLogService)m_service).toRun = true;
        m_thread = new Thread((DispatcherLogService)m_service);
        m_thread.setDaemon(true);
        m_thread.start();
    }

    public void terminate()
        throws UamsOperationException
    {
        super.terminate();

        m_thread = null;
    }

    /**
     * The loop checks toRun only after takeEvent returns; while every queue is empty, the
     * interrupt ends takeEvent's wait.
     */
    public void deactivate()
        throws UamsOperationException
    {
        super.deactivate();
        ((DispatcherLogService)m_service).toRun = false;
        if(m_thread != null)
            m_thread.interrupt();
    }

    protected UamsService createService()
        throws UamsOperationException
    {
        return new TraceMyDispatcherLogService();
    }

    protected class MyDispatcherLogService extends DispatcherLogService
    {
        /**
         * Replaces the base init, so constructing this service neither loads a writer class nor
         * starts its own consumer thread.
         */
        protected void init() { m_list = new LogList(); }
    }

    protected class TraceMyDispatcherLogService extends MyDispatcherLogService
    {
        protected TraceMyDispatcherLogService()
        {
            super();
        }
    }
}
