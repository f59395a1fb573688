package mellano.uamsimpl.server.authentication.templates;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSystem;
import mellano.uamsimpl.shared.utils.SimpleResourcePoolBase;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * This is a simple and very basic implementation of abstruct TicketINfo.
 * Derivative classes may simply extend this implementation and add more data,
 * or completely replace this one.
 * <p>
 * Ticket Info contains the following data fields:
 *    <li>Principal name
 *    <li>Ticket ID (for potential ticket revocation)
 *    <li>Expiration time/date (when ticket ceases to exist)
 *    <li>Digest. This field is calculated and used internally to validate
 *                ticket integrity
 *    
 */



public class TicketInfoBase
{
    public static final long NEVER_EXPIRED = 0;


    protected static final String PN_MESSAGE_DIGEST_PROVIDER_NAME    = "authentication.ticketinfo.digest.provider";
    protected static String DEFAULT_MESSAGE_DIGEST_PROVIDER_NAME     = null;


    private   static final String PN_MESSAGE_DIGEST_ALGORITHM_NAME   = "authentication.ticketinfo.digest.algorithm";
    private   static String DEFAULT_MESSAGE_DIGEST_ALGORITHM         = "MD5";


    /**
     * Global Ticket ID
     */

    private static long m_newId = System.currentTimeMillis();


    /**
     * Ticket "identity" - principle name
     */

    protected String m_name = null;

    /**
     *  unique (sort of) Ticket ID
     */

    protected long m_ticketId = 0;


   /**
    *  Expiration is a moment in (GMT?) when the ticket ceases to be
    *  useful. A special NEVER_EXPIRED value can be assigned to a ticket
    *  if it is supposed to last as long as the underlying principle exists.
    */

    protected long m_expiration = NEVER_EXPIRED;


    /**
     * Digest.
     * This is the most important part of the ticket. Once digest calculated
     * and filled it is never to be changed again. System assumes that any
     * modification of any and all of the above fields (and this digest too,
     * naturally) will fail to be read by the ticket factory and/or registrar.
     */

    protected byte[] m_digest = null;


    protected static String provider  = UamsSystem.getProperty(PN_MESSAGE_DIGEST_PROVIDER_NAME,   DEFAULT_MESSAGE_DIGEST_PROVIDER_NAME);
    protected static String algorithm = UamsSystem.getProperty(PN_MESSAGE_DIGEST_ALGORITHM_NAME,  DEFAULT_MESSAGE_DIGEST_ALGORITHM);

    protected static MessageDigestPool digestsPool = new MessageDigestPool();



    static class MessageDigestPool extends SimpleResourcePoolBase
    {
        protected Object createResource()
           throws UamsException
        {
            MessageDigest result = null;

            try { result = (provider==null) ? MessageDigest.getInstance(algorithm)
                                            : MessageDigest.getInstance(algorithm, provider);
            }
            catch (Exception e) { 
                                  String msg = UamsException.getNestedMessage("Failed to get Digest: ", e);
                                  System.out.println(msg);      //-- in production should be redired to log
                                  throw new UamsOperationException(msg);
                                };
              
            return (Object) result;
        }


        public void releaseResource(Object res)
        {
            ((MessageDigest) res).reset();
            super.releaseResource(res);
        }
    }


    protected TicketInfoBase(String prname, long expiration)
    {
        m_name       = prname;
        m_expiration = expiration;
        m_ticketId   = getNewTicketId();
    }


    protected TicketInfoBase()
    {}


    protected TicketInfoBase init(InputStream ins)
       throws IOException
    {
        readTicketData(ins);

        int numBytes = readInt(ins);
        m_digest = new byte[numBytes];
        new DataInputStream(ins).readFully(m_digest);

        return this;
    }


    public String getPrincipalName() {return m_name;}
    public void   setPrincipalName(String prname) {m_name = prname;}


    public long getExpiration()
    {
        return m_expiration;
    }

    public void setExpiration(long exp)
    {
        m_expiration = exp;
    }


    public long getTicketId()
    {
        return m_ticketId;
    }


    /**
     * Simple ticket validation:
     *    calculates digest of current ticket,
     *    then compares it with the digest of this ticket,
     *    if they are the same - the ticket is valid,
     *    then checks the expiration:
     *      if current date+time is past the expiration - ticket is invalid
     */

    public boolean isValid()
    {
        if (m_digest == null)
           return false;

        byte[] dig = getDigest();
        if (dig == null || !MessageDigest.isEqual(dig, m_digest))
           return false;

        if (m_expiration != NEVER_EXPIRED)
           if (System.currentTimeMillis() > m_expiration) //-- if you'd like it to be "GMT" rather than local time, govern the check by TimeZone.
              return false;

        return true;
    }


    protected byte[] getDigest()
    {
        return getDigest(new NullOutputStream());
    }


    /**
     * Calculates digest for this ticket.
     * This digest should be compared to actual digest of the ticket to verify
     * validity of the ticket and its integrity.
     */

    protected byte[] getDigest(OutputStream digSpy)
    {
        try
        {
            ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();

            writeTicketData(dataBuffer);
            byte[] rawData = dataBuffer.toByteArray();
            dataBuffer.close();

            MessageDigest digest = (MessageDigest) digestsPool.getResource();
            digest.update(rawData);
            byte[] result = digest.digest();
            digestsPool.releaseResource(digest);

            return result;
        }
        catch (Exception ex)
        {
            String msg = UamsException.getNestedMessage("getDigest failed (Ignoring and continuing): ", ex);
            System.out.println(msg);
            return null;
        }
    }


    public byte[] toByteArray()
        throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();

        writeTicketData(os);

        if (m_digest == null)
           m_digest = getDigest();
        if (m_digest == null)
           throw new IOException("Failed to calculate ticket digest");

        writeInt(os, m_digest.length);
        os.write(m_digest);

        byte[] result = os.toByteArray();
        os.close();

        return result;
    }


    /**
     * Writes Ticket Data
     * does not write digest data.
     */

    protected void writeTicketData(OutputStream os)
        throws IOException
    {
        writeString(os, m_name);
        writeLong(os, m_ticketId);
        writeLong(os, m_expiration);
    }


    protected void readTicketData(InputStream is)
        throws IOException
    {
        m_name       = readString(is);
        m_ticketId   = readLong(is);
        m_expiration = readLong(is);
    }


    protected String readString(InputStream is)
        throws IOException
    {
       int len = readInt(is);

       byte[] nmBuf = new byte[len];
       new DataInputStream(is).readFully(nmBuf);

       return new String(nmBuf);
    }


    protected void writeString(OutputStream os, String str)
        throws IOException
    {
	byte[] strbuf = str.getBytes();
	writeInt(os, strbuf.length);
        os.write(strbuf);
    }


    protected long readLong(InputStream is)
        throws IOException
    {
       long hi = (readInt(is) & 0xFFFFFFFFL) << 32L;
       return hi | (readInt(is) & 0xFFFFFFFFL);
    }


    protected void writeLong(OutputStream os, long val)
        throws IOException
    {
       writeInt(os,(int) ((val >> 32) & 0xFFFFFFFFL));
       writeInt(os,(int) (val & 0xFFFFFFFFL));
    }


    protected int readInt(InputStream is)
        throws IOException
    {
        int result = 0;

	result |= readByte(is);
	result <<= 8; result |= readByte(is);
	result <<= 8; result |= readByte(is);
	result <<= 8; result |= readByte(is);

	return result;
    }


    private static int readByte(InputStream is)
        throws IOException
    {
        int b = is.read();
        if (b < 0)
           throw new EOFException();
        return b;
    }


    protected void writeInt(OutputStream os, int val)
        throws IOException
    {
        os.write((val >> 24) & 0xFF);
        os.write((val >> 16) & 0xFF);
        os.write((val >> 8) & 0xFF);
        os.write(val & 0xFF);
    }


    /**
     * Returns very simple (and somehow simplistic) application-unique ID.
     * synchronized
     */

    private static final synchronized long getNewTicketId()
    {
       return m_newId++;
    }

}
