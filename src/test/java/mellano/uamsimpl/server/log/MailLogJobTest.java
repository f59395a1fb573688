/*
 * Sends one login-failure event through the LogMail service of a booted system and checks the mail
 * that a local GreenMail SMTP server receives. The SMTP server starts in boot before the home is
 * prepared and stops once after all tests. A mail-log file is appended to the conf file of the
 * same name only where it exists.
 */
package mellano.uamsimpl.server.log;

import static org.junit.Assert.*;

import java.io.File;

import javax.mail.internet.MimeMessage;

import mellano.uams.UamsSystem;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogService;
import mellano.uamsimpl.shared.log.UamsEvents;
import mellano.uamstest.UamsTestHome;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** Boots conf/ plus the mail-log variant, its email logger pointed at a GreenMail SMTP server on 127.0.0.1:3025. */
public class MailLogJobTest
{
	static GreenMail smtp;

	@BeforeClass
	public static void boot() throws Exception
	{
		smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", "smtp"));
		smtp.start();
		File home = UamsTestHome.prepare();
		for (String f : new String[] {"uams.modules", "uams.properties"})
			if (new File(home, "mail-log/" + f).exists())
				UamsTestHome.append(new File(home, f), UamsTestHome.read(new File(home, "mail-log/" + f)));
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
		// GreenMail keeps one received message per recipient, so the single mail to the two
		// recipients asserted below arrives as two messages. The wait gives up after 5000 ms.
		assertTrue(smtp.waitForIncomingEmail(5000, 2));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("UAMS audit", m.getSubject());
		assertEquals("uams@localhost", m.getFrom()[0].toString());
		assertEquals(2, m.getAllRecipients().length);
		String body = GreenMailUtil.getBody(m);
		// The body names the event by the bundle class name plus a suffix, then lists the user and
		// the set attributes as NAME=value.
		assertTrue(body, body.contains("Event: " + UamsEvents.class.getName() + ".1"));
		assertTrue(body, body.contains("User: bob"));
		assertTrue(body, body.contains("CLIENT_HOST=10.1.2.4"));
	}
}
