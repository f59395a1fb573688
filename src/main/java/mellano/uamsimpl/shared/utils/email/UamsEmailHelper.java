/*
 * Sends one plain text message to a list of recipients in a single call: it builds JavaMail
 * session properties for the given protocol, host and port, composes a MimeMessage, connects a
 * transport and sends.
 */
package mellano.uamsimpl.shared.utils.email;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends plain text mail through JavaMail.
 */
public class UamsEmailHelper
{
    public static void sendEmail(String from, String[] to, String subject, String body,
                                 String host, int port, String protocol) throws UamsOperationException
    {
        try
        {
            Properties p = new Properties();
            p.put("mail.transport.protocol", protocol);
            // The property names embed the protocol, so protocol smtp gives mail.smtp.host and
            // mail.smtp.port.
            p.put("mail." + protocol + ".host", host);
            p.put("mail." + protocol + ".port", String.valueOf(port));
            Session session = Session.getInstance(p);
            MimeMessage msg = new MimeMessage(session);
            msg.setFrom(new InternetAddress(from));
            InternetAddress[] rcpt = new InternetAddress[to.length];
            for (int i = 0; i < to.length; i++)
                rcpt[i] = new InternetAddress(to[i].trim());
            msg.setRecipients(Message.RecipientType.TO, rcpt);
            msg.setSubject(subject);
            msg.setSentDate(new Date());
            msg.setText(body);
            msg.saveChanges();
            Transport t = session.getTransport(protocol);
            t.connect();
            try
            {
                t.sendMessage(msg, rcpt);
            }
            finally
            {
                // The transport is closed even when sending fails.
                t.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a bad address or a null recipient array, surfaces as one
            // UamsOperationException naming the host and port.
            throw new UamsOperationException(UamsException.getNestedMessage("Failed to send mail to " + host + ":" + port, e));
        }
    }
}
