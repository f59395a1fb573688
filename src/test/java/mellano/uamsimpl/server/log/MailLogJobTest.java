package mellano.uamsimpl.server.log;

import static org.junit.Assert.*;

import javax.mail.internet.MimeMessage;

import mellano.uams.UamsSystem;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uamsimpl.shared.log.UamsEvents;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Boots conf/ plus the email logger pointed at a GreenMail SMTP server on 127.0.0.1:3025. */
public class MailLogJobTest
{
	static GreenMail smtp;

	@BeforeClass
	public static void boot() throws Exception
	{
		smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
		smtp.start();
		LogTestHome.prepare(LogTestHome.module("log.mail", "mellano.uamsimpl.server.log.email.UamsEmailLogModule", "LogMail",
			"mail.from", "uams@localhost", "mail.to", "security@localhost,ops@localhost", "mail.subject", "UAMS audit",
			"mail.smtp.host", "127.0.0.1", "mail.smtp.port", "3025", "enable.send", "true"), null);
	}

	@AfterClass
	public static void stop()
	{
		smtp.stop();
	}

	@Test
	public void testEachEventIsMailed() throws Exception
	{
		((UamsEvents)UamsLogEventBundle.getBundle(UamsEvents.class.getName())).reportLOGIN_FAILUREEvent("bob", "T2", "sys",
			"acc.host", "10.1.2.4", "scope", 5L, "bob", "res2", (UamsLogService)UamsSystem.getService(null, "LogMail"));
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("UAMS audit", m.getSubject());
		assertEquals("uams@localhost", m.getFrom()[0].toString());
		assertEquals(2, m.getAllRecipients().length);
		String body = GreenMailUtil.getBody(m);
		assertTrue(body, body.contains("Event: " + UamsEvents.class.getName() + ".1"));
		assertTrue(body, body.contains("User: bob"));
		assertTrue(body, body.contains("CLIENT_HOST=10.1.2.4"));
	}
}
