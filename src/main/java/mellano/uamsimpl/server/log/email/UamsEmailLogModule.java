/*
 * Sends log events as email. init reads the sender, recipients, subject, SMTP host, port, protocol
 * and an enable switch from the module properties. The inner service's reportEvent mails
 * event.toString() through UamsEmailHelper with those settings. The sender and host are always
 * required, while recipients are required only when sending is enabled. With sending disabled,
 * which is the default, reportEvent does nothing, so the module can be configured and looked up
 * without mailing anything.
 */
package mellano.uamsimpl.server.log.email;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.email.UamsEmailHelper;

public class UamsEmailLogModule extends UamsAbstractModule
{
	protected UamsService emailLogService = null;
	
	protected static final String PN_MAIL_FROM = "mail.from";
	
	protected static final String PN_MAIL_TO = "mail.to";

	protected static final String PN_MAIL_SUBJECT = "mail.subject";
	
	protected static final String DEFAULT_MAIL_SUBJECT = "UAMS Alert";
	
	protected static final String PN_MAIL_HOST = "mail.smtp.host";
	
	protected static final String PN_MAIL_PORT = "mail.smtp.port";
	
	protected static final int DEFAULT_MAIL_PORT = 25;
	
	protected static final String PN_MAIL_PROTOCOL = "mail.transport.protocol";
	
	protected static final String DEFAULT_MAIL_PROTOCOL = "smtp";
	
	protected static final String PN_ENABLE_SEND = "enable.send";
	
	/**
	 * Sending stays off unless enable.send is set, so a configuration without it mails nothing.
	 */
	protected static final boolean DEFAULT_ENABLE_SEND = false;
	
	protected String m_from;
	
	protected String[] m_to;
	
	protected String m_subject;
	
	protected String m_host;
	
	protected int m_port;
	
	protected String m_protocol;
	
	protected boolean m_enableSend;
	
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) 
		throws UamsOperationException
	{
		super.init(ctx, props);
		
		m_from = props.getString(PN_MAIL_FROM, null);
		if (m_from == null)
			throw new UamsConfigurationException("The mail sender is not configured: " + PN_MAIL_FROM);
		
		m_enableSend = props.getBoolean(PN_ENABLE_SEND, DEFAULT_ENABLE_SEND);
		
		m_to = props.getStringArray(PN_MAIL_TO, null);
		// Recipients may be absent while sending is off, leaving m_to null; reportEvent reads it
		// only when sending is on.
		if (m_enableSend && m_to == null)
			throw new UamsConfigurationException("The mail recipients are not configured: " + PN_MAIL_TO);
		
		m_subject = props.getString(PN_MAIL_SUBJECT, DEFAULT_MAIL_SUBJECT);
		
		m_host = props.getString(PN_MAIL_HOST, null);
		if (m_host == null)
			throw new UamsConfigurationException("The mail host is not configured: " + PN_MAIL_HOST);
		
		m_port = props.getInt(PN_MAIL_PORT, DEFAULT_MAIL_PORT);
		
		m_protocol = props.getString(PN_MAIL_PROTOCOL, DEFAULT_MAIL_PROTOCOL);
	}
	
	protected UamsService createService()
	{
		return new UamsEmailLogService();
	}

	/**
	 * As an inner class it reads the enclosing module's fields on each event, so init must have
	 * run before events arrive.
	 */
	protected class UamsEmailLogService implements UamsLogService
	{		
	
		public void reportEvent(UamsLogEvent event)
			throws UamsIllegalArgumentException, UamsOperationException
		{			
			 if (m_enableSend)
		     { 
				UamsEmailHelper.sendEmail(m_from, m_to, m_subject, event.toString(),
						m_host, m_port, m_protocol);
		     }
		}
	}
}
