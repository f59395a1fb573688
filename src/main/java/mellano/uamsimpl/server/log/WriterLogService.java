package mellano.uamsimpl.server.log;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogService;

/**
 * Log service that hands each event passing its filter to a writer, through a formatter built by
 * the factory. A null filter passes every event.
 */
public abstract class WriterLogService implements UamsLogService, UamsService
{
    protected LogWriter m_writer;
    protected LogFormatterFactoryImpl m_factory;
    protected LogFilter m_filter;

    public void init(LogWriter writer, LogFormatterFactoryImpl factory, LogFilter filter)
    {
        m_writer = writer;
        m_factory = factory;
        m_filter = filter;
        factory.setFields(writer.getStorageInfo());
    }

    public void reportEvent(UamsLogEvent event) throws UamsIllegalArgumentException, UamsOperationException
    {
        if (m_writer == null)
            throw new UamsOperationException("Log service was not initialized");
        if (m_filter == null || m_filter.isLoggable(event))
            m_writer.write(m_factory.newFormatter(event));
    }
}
