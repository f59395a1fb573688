package mellano.uams.log;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uamscore.io.UamsSerializable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A single log event raised from a UamsLogEventBundle. Typed attributes are kept in m_attributes
 * under the decimal string of their ID, and bit n of m_setMask records that attribute n was set.
 * verify compares that mask with the event definition's attrMask. Only m_srcName and the plain
 * fields are serialized; the bundle and the event definition are looked up again after reading.
 */
public class UamsLogEventImpl implements UamsLogEvent, Serializable, UamsSerializable {

	private long			m_timestamp;
    private long			m_setMask;
    private int				m_severity;
    private int				m_facility;
    private String	        m_srcName;
    private int				m_eventID;
    private String			m_user;
    private Hashtable		m_attributes;
    private String	        m_host;
    private String	        m_process;
    private String	        m_system;
    private String 			m_sessionID;

    /**
     * Transient; getSource rebuilds both from m_srcName and m_eventID (readObject calls it, and
     * on the UAMS object stream, which fills the fields only, the first use of the event).
     */
    private transient UamsLogEventBundle	m_source;
    private transient UamsLogEventInfo  	m_eventInfo;


	/**
	 * Line separator used between the fields in toString.
	 */
	private static String m_separator = "\n";
    private static String m_currentHost;
    private static String m_currentProcess;

	/**
	 * Resolved once per class load; every event built without an explicit host reuses this name.
	 */
	static
	{
		String host = "UnknownHost";
		try
		{
			m_currentProcess = "N/A";
			host = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException exc)
		{
			// host keeps its "UnknownHost" default
		}
		m_currentHost = host;
	}

    /**
     * For the UAMS object stream, which fills the fields; getSource looks the bundle and the event
     * definition up again from m_srcName and m_eventID.
     */
    public UamsLogEventImpl() {
    }

    public UamsLogEventImpl(int eventID, UamsLogEventBundle source,
        String user, String ticket, String system)
        throws UamsIllegalArgumentException {

        // Severity and facility are passed as 0 so both come from the event definition.
        this(eventID, source, user, ticket, 0, 0, system);
    }

    public UamsLogEventImpl(int eventID, UamsLogEventBundle source,
        String user, String ticket, int severity, int facility, String system)
        throws UamsIllegalArgumentException {

        // Stamps the current time; the null host and process select the local host name and the
        // current thread's ID.
        this(eventID, source, System.currentTimeMillis(), user, ticket, severity, facility,
            system, null, null);
    }

    /**
     * A severity or facility of 0 takes the value from the event definition. A null user, system
     * or sessionID becomes "N/A", a null host becomes the local host name, and a null process
     * becomes the current thread's ID. Any exception while looking up the event, including one
     * from a null source, is rethrown as UamsIllegalArgumentException.
     */
    public UamsLogEventImpl(int eventID, UamsLogEventBundle source,
        long timestamp, String user, String sessionID,
        int severity, int facility, String system, String host, String process)
        throws UamsIllegalArgumentException
    {
        this.m_attributes = new Hashtable();
        this.m_host = "";
        this.m_process = "";
        this.m_system = "";
        m_timestamp = timestamp;

        m_source = source;
        try
        {
        	m_eventInfo = m_source.getEventInfo(eventID);
            m_setMask = 0;
            m_severity = (severity == 0 ? m_eventInfo.severity : severity);
            m_facility = (facility == 0 ? m_eventInfo.facility : facility);
            m_user = (user == null ? "N/A" : user);
            m_host = (host == null ? m_currentHost : host);
            if(process == null) {
            	// The current thread's ID stands in for the process name.
            	m_process = String.valueOf(Thread.currentThread().getId());
            }
            else
                m_process = process;
            m_system = (system == null ? "N/A" : system);
            m_sessionID = (sessionID == null ? "N/A" : sessionID);
        }
        catch(Exception e_)
        {
        	throw new UamsIllegalArgumentException(UamsException.getNestedMessage(
                    "Illegal source or event id.", e_));
        }
        m_eventID = eventID;
        // readObject and getSource pass this runtime class name to UamsLogEventBundle.getBundle,
        // so it must name the source's class.
        m_srcName = m_source.getClass().getName();
    }

	private void writeObject(ObjectOutputStream stream) throws IOException
	{
		// m_source and m_eventInfo are transient; readObject restores them through getSource.
		stream.defaultWriteObject();
	}

	/**
	 * Order matters: defaultReadObject must fill m_srcName and m_eventID before the bundle and
	 * event definition can be looked up.
	 */
	private void readObject(ObjectInputStream stream)
		throws IOException, ClassNotFoundException
	{
		stream.defaultReadObject();
		getSource();
	}


    /**
     * @return The Date marking the moment when the event was issued.
     */
    public long getTimestamp() {
        return m_timestamp;
    }

    /**
     * Event ID.
     * @return The event ID code
     * @see UamsLogEventInfo
     */
    public int getEventID() {
        return m_eventID;
    }

    /**
     * Source of the event.
     * @return The UamsLogEventBundle
     * @see UamsLogEventBundle
     */
    public UamsLogEventBundle getSource() {
		// The bundle is looked up by class name only while m_source is null, and the result is
		// cached with its event definition.
		if(m_source != null)
			return m_source;
		m_source = UamsLogEventBundle.getBundle(m_srcName);
		m_eventInfo = m_source.getEventInfo(m_eventID);
		return m_source;
    }

    public String getSourceName() {
        return m_srcName;
    }

    /**
     * Event severity.
     * @return The event severity code
     * @see UamsLogEventInfo
     * @see UamsLog
     */
    public int getSeverity() {
        return m_severity;
    }

    /**
     * Facility of the event.
     * @return The event facility code
     * @see UamsLogEventInfo
     * @see UamsLog
     */
    public int getFacility() {
        return m_facility;
    }

    /**
     * The user who issued the event.
     * @return User ID or "N/A" if not set
     */
    public String getUser() {
        return m_user;
    }

    /**
     * Host name where the event was issued.
     * @return Host name
     */
    public String getHost() {
        return m_host;
    }

    /**
     * Process who issued the event.
     * @return Process name
     */
    public String getProcess() {
        return m_process;
    }

    /**
     * System associated with this event.
     * @return System name
     */
    public String getSystem() {
        return m_system;
    }

    public String getSessionID() {
        return m_sessionID;
    }

    /**
     * Rejects an attribute that the event definition does not declare, or whose declared type code
     * differs from type. Type codes are 1 to 9 for the scalars char through boolean, 16 for
     * Object, 17 to 25 for arrays of codes 1 to 9, and 32 for Object[]. An array code is its
     * scalar code plus 16, e.g. int 4 gives int[] 20.
     */
    private final void checkAttribute(int attrID, byte type)
        throws UamsIllegalArgumentException
    {
        // Shift binds tighter than &, so this tests bit attrID of the declared mask, e.g. attrID 3
        // tests 0x8.
        getSource();
        if((1 << attrID & m_eventInfo.attrMask) == 0)
            throw new UamsIllegalArgumentException("The event " + m_srcName +
                "." + m_eventID + " doesn't contain attribute " + m_srcName +
                "." + attrID);
        try {
            if(m_source.getAttributeInfo(attrID).type != type)
                throw new UamsIllegalArgumentException(
                    "Incompatible type for attribute " + m_srcName + "." + attrID);
        }
        catch(Exception e_) {
            throw new UamsIllegalArgumentException(
                "Illegal attribute id " + m_srcName + "." + attrID);
        }
    }

    /**
     * Marks attribute attrID as set and stores its value under String.valueOf(attrID), e.g. ID 3
     * uses key "3" and mask bit 0x8. Setting the same ID twice replaces the value and leaves the
     * mask unchanged. Hashtable holds no null values, so a null val throws NullPointerException.
     */
    private final void setAttribute(int attrID, Object val) {
        m_setMask |= 1 << attrID;
        m_attributes.put(attrID + "", val);
    }

    /**
     * Returns null for an attribute that was never set.
     */
    private final Object getAttribute(int attrID) {
        return m_attributes.get(attrID + "");
    }

	/**
	 * Set the value of a CHAR attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setChar(int attrID, char val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_CHAR);
        setAttribute(attrID, new Character(val));
        return this;
	}

	/**
	 * Retrieve the value of a CHAR attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public char getChar(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_CHAR);
        // As in the other scalar getters, unboxing throws NullPointerException if the attribute is
        // declared but was never set.
        return ((Character)getAttribute(attrID)).charValue();
	}

	/**
	 * Set the value of a BYTE attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setByte(int attrID, byte val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_BYTE);
        setAttribute(attrID, new Byte(val));
        return this;
	}

	/**
	 * Retrieve the value of a BYTE attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public byte getByte(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_BYTE);
        return ((Byte)getAttribute(attrID)).byteValue();
	}

	/**
	 * Set the value of a SHORT attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setShort(int attrID, short val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_SHORT);
        setAttribute(attrID, new Short(val));
        return this;
	}

	/**
	 * Retrieve the value of a SHORT attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public short getShort(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_SHORT);
        return ((Short)getAttribute(attrID)).shortValue();
    }

	/**
	 * Set the value of an INT attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setInt(int attrID, int val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_INT);
        setAttribute(attrID, new Integer(val));
        return this;
	}

	/**
	 * Retrieve the value of an INT attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public int getInt(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_INT);
        return ((Integer)getAttribute(attrID)).intValue();
	}

	/**
	 * Set the value of a LONG attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setLong(int attrID, long val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_LONG);
        setAttribute(attrID, new Long(val));
        return this;
	}

	/**
	 * Retrieve the value of a LONG attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public long getLong(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_LONG);
        return ((Long)getAttribute(attrID)).longValue();
	}

	/**
	 * Set the value of a FLOAT attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setFloat(int attrID, float val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_FLOAT);
        setAttribute(attrID, new Float(val));
        return this;
	}

	/**
	 * Retrieve the value of a FLOAT attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public float getFloat(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_FLOAT);
        return ((Float)getAttribute(attrID)).floatValue();
	}

	/**
	 * Set the value of a DOUBLE attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setDouble(int attrID, double val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_DOUBLE);
        setAttribute(attrID, new Double(val));
        return this;
	}

	/**
	 * Retrieve the value of a DOUBLE attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public double getDouble(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_DOUBLE);
        return ((Double)getAttribute(attrID)).doubleValue();
	}

	/**
	 * Set the value of a STRING attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setString(int attrID, String val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_STRING);
        // Null is stored as "N/A" because Hashtable holds no null values; the other setters pass
        // val through unchanged.
        setAttribute(attrID, new String(val == null ? "N/A" : val));
        return this;
	}

	/**
	 * Retrieve the value of a STRING attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public String getString(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_STRING);
        return (String)getAttribute(attrID);
	}

	/**
	 * Set the value of a BOOLEAN attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setBoolean(int attrID, boolean val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_BOOL);
        setAttribute(attrID, new Boolean(val));
        return this;
	}

	/**
	 * Retrieve the value of a BOOLEAN attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public boolean getBoolean(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_BOOL);
        return ((Boolean)getAttribute(attrID)).booleanValue();
	}

	/**
	 * Set the value of an OBJECT attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setObject(int attrID, Object val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_OBJECT);
        setAttribute(attrID, val);
        return this;
	}

	/**
	 * Retrieve the value of a OBJECT attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public Object getObject(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_OBJECT);
        return getAttribute(attrID);
	}

	/**
	 * Set the value of a CHAR_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setCharArray(int attrID, char[] val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_CHAR_ARRAY);
        // The array itself is stored, not a copy, so later changes made by the caller show in the
        // event.
        setAttribute(attrID, val);
        return this;
	}

	/**
	 * Retrieve the value of a CHAR_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public char[] getCharArray(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_CHAR_ARRAY);
        return (char[])getAttribute(attrID);
	}

	/**
	 * Set the value of a BYTE_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setByteArray(int attrID, byte[] val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_BYTE_ARRAY);
        setAttribute(attrID, val);
        return this;
	}

	/**
	 * Retrieve the value of a BYTE_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public byte[] getByteArray(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_BYTE_ARRAY);
        return (byte[])getAttribute(attrID);
	}

	/**
	 * Set the value of a SHORT_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setShortArray(int attrID, short[] val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_SHORT_ARRAY);
        setAttribute(attrID, val);
        return this;
	}

	/**
	 * Retrieve the value of a SHORT_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public short[] getShortArray(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_SHORT_ARRAY);
        return (short[])getAttribute(attrID);
	}

	/**
	 * Set the value of an INT_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setIntArray(int attrID, int[] val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_INT_ARRAY);
        setAttribute(attrID, val);
        return this;
	}

	/**
	 * Retrieve the value of an INT_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public int[] getIntArray(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_INT_ARRAY);
        return (int[])getAttribute(attrID);
	}

	/**
	 * Set the value of a LONG_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setLongArray(int attrID, long[] val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_LONG_ARRAY);
        setAttribute(attrID, val);
        return this;
	}

	/**
	 * Retrieve the value of a LONG_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public long[] getLongArray(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_LONG_ARRAY);
        return (long[])getAttribute(attrID);
	}

	/**
	 * Set the value of a FLOAT_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setFloatArray(int attrID, float[] val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_FLOAT_ARRAY);
        setAttribute(attrID, val);
        return this;
	}

	/**
	 * Retrieve the value of a FLOAT_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public float[] getFloatArray(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_FLOAT_ARRAY);
        return (float[])getAttribute(attrID);
	}

	/**
	 * Set the value of a DOUBLE_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setDoubleArray(int attrID, double[] val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_DOUBLE_ARRAY);
        setAttribute(attrID, val);
        return this;
	}

	/**
	 * Retrieve the value of a DOUBLE_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public double[] getDoubleArray(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_DOUBLE_ARRAY);
        return (double[])getAttribute(attrID);
	}

	/**
	 * Set the value of a STRING_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setStringArray(int attrID, String[] val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_STRING_ARRAY);
        setAttribute(attrID, val);
        return this;
	}

	/**
	 * Retrieve the value of a STRING_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public String[] getStringArray(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_STRING_ARRAY);
        return (String[])getAttribute(attrID);
	}

	/**
	 * Set the value of a BOOLEAN_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setBooleanArray(int attrID, boolean[] val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_BOOL_ARRAY);
        setAttribute(attrID, val);
        return this;
	}

	/**
	 * Retrieve the value of a BOOLEAN_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public boolean[] getBooleanArray(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_BOOL_ARRAY);
        return (boolean[])getAttribute(attrID);
	}

	/**
	 * Set the value of a OBJECT_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @param  val    The attribute value
	 */
	public UamsLogEvent setObjectArray(int attrID, Object[] val)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_OBJECT_ARRAY);
        setAttribute(attrID, val);
        return this;
	}

	/**
	 * Retrieve the value of a OBJECT_ARRAY attribute associated with the event.
	 * @param  attrID The attribute identifier
	 * @return The attribute value
	 * @throws UamsIllegalArgumentException
	 */
	public Object[] getObjectArray(int attrID)
        throws UamsIllegalArgumentException
    {
        checkAttribute(attrID, UamsLogEventBundle.ATTR_TYPE_OBJECT_ARRAY);
        return (Object[])getAttribute(attrID);
	}

    /**
     * Passes only when the set attributes match the declared ones exactly. XOR leaves one bit for
     * each missing or extra attribute, e.g. attrMask 0b101 with setMask 0b001 gives 0b100, so
     * attribute 2 is missing.
     */
    public void verify() throws UamsIllegalArgumentException {

        if((getSource().getEventInfo(m_eventID).attrMask ^ m_setMask) != 0)
            throw new UamsIllegalArgumentException("Not all or extra attributes are set in event "
                + m_srcName + "." + m_eventID);
    }

    /**
     * Any exception, such as a missing bundle or message key, falls back to the multi-line
     * toString text.
     */
    public String getEventMessage() {
        try {
            ResourceBundle rb = getSource().getResourceBundle();
            return substArgs(rb.getString(m_source.getEventInfo(m_eventID).msg));
        }
        catch(Exception e_) {
        	return toString();
        }
    }

    /**
     * Same as getEventMessage(), but reads the message from the bundle for locale.
     */
    public String getEventMessage(Locale locale) {
        try {
            ResourceBundle rb = getSource().getResourceBundle(locale);
            return substArgs(rb.getString(m_source.getEventInfo(m_eventID).msg));
        }
        catch(Exception e_) 
        {
        	return toString();
        }
    }

    /**
     * Replaces each "{n}" in form, where n is a decimal attribute ID, with that attribute's value.
     * For example, "User {3} locked" with string attribute 3 set to "bob" gives "User bob locked".
     * A '{' not followed by digits and then '}' is kept as literal text, as in "{name}". A
     * placeholder whose lookup or typed getter throws becomes " ? ", and the error goes to
     * System.err.
     */
    protected String substArgs(String form) {

		StringBuffer sb = new StringBuffer();
        // start marks how far form has been copied into sb; end is where the search for the next
        // '{' begins.
        int start = 0, end = 0;

        while((end = form.indexOf("{", end)) != -1) {
            int attrID=0, endid = form.indexOf('}', end);

            try {
                attrID = parseInt(form, end, endid);
            }
            catch(NumberFormatException e_) {
                // Not a valid number
                end++;
                // Skips only this '{'; the text before it is still uncopied and goes out with the
                // next segment.
                continue;
            }

            try {
                // Copies the literal text before the placeholder.
                sb.append(form.substring(start, end));
                switch(m_source.getAttributeInfo(attrID).type)
                {
                case UamsLogEventBundle.ATTR_TYPE_CHAR:
                    sb.append(getChar(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_BYTE:
                    sb.append(getByte(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_SHORT:
                    sb.append(getShort(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_INT:
                    sb.append(getInt(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_LONG:
                    sb.append(getLong(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_FLOAT:
                    sb.append(getFloat(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_DOUBLE:
                    sb.append(getDouble(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_STRING:
                    sb.append(getString(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_BOOL:
                    sb.append(getBoolean(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_OBJECT:
                    sb.append(getObject(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_CHAR_ARRAY:
                    // StringBuffer.append(char[]) writes the characters themselves.
                    sb.append(getCharArray(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_BYTE_ARRAY:
                    sb.append(getByteArray(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_SHORT_ARRAY:
                    sb.append(getShortArray(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_INT_ARRAY:
                    sb.append(getIntArray(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_LONG_ARRAY:
                    sb.append(getLongArray(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_FLOAT_ARRAY:
                    sb.append(getFloatArray(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_DOUBLE_ARRAY:
                    sb.append(getDoubleArray(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_STRING_ARRAY:
                    sb.append(getStringArray(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_BOOL_ARRAY:
                    sb.append(getBooleanArray(attrID));
                    break;
                case UamsLogEventBundle.ATTR_TYPE_OBJECT_ARRAY:
                    sb.append(getObjectArray(attrID));
                    break;
                default:
                    // Unexpected value type
                    System.err.println("Unexpected attribute type");
                    sb.append(" ? ");
                }
            }
            catch(Exception e_)
            {
            	System.err.println(e_.getMessage());
            	e_.printStackTrace();
            	sb.append(" ? ");
            }
			// Resume after the closing '}', so the placeholder text itself is never copied.
			end = start = endid + 1;
        }
		sb.append(form.substring(start));
        return sb.toString();
    }

    /**
     * Parses a "{digits}" placeholder whose '{' is at startPos and whose first '}' is at endPos.
     * For example, "{12}" at 0 with endPos 3 returns 12. Throws NumberFormatException when endPos
     * is -1, when no digit follows the brace, or when anything but digits comes before the '}', as
     * in "{12a}".
     */
    int parseInt(String str, int startPos, int endPos) throws NumberFormatException
    {
        char ch = str.charAt(startPos);

        // Parse the string right ahead
        if(endPos != -1 && str.charAt(startPos) == '{' &&
            Character.isDigit(str.charAt(startPos + 1)))
        {
            int val=0, i=1;
            // Cannot run past the string, because endPos holds a '}' that stops the digit run at
            // the latest.
            while(Character.isDigit(ch = str.charAt(startPos + i)))
            {
                // This procedure does not perform overflow protection.
                val = val * 10 + (ch - '0');
                i++;
            }

            // Check if the number was followed by some additional
            // non-digit chars
            if(startPos + i != endPos)
                // It was not a pure number but a name or something else.
                throw new NumberFormatException();

            return val;
        }
        else
            throw new NumberFormatException();

    }

    /**
     * Multi-line dump of time, event, severity, facility, user, session, host, process and system.
     * It then writes one tab-indented name=value line per attribute, in Hashtable order, which is
     * unspecified. getEventMessage returns this text when substitution fails.
     */
    public String toString() {
		StringBuffer sb = new StringBuffer();

        sb.append(new Date(m_timestamp).toString());
        sb.append(m_separator);
		sb.append("Event: ");
		sb.append(m_srcName);
		sb.append('.');
		sb.append(m_eventID);
		sb.append(m_separator);
		sb.append("Severity: ");
		sb.append(UamsLog.getSeverityDisplayableName(m_severity));
		sb.append(m_separator);
		sb.append("Facility: ");
		sb.append(UamsLog.getFacilityDisplayableName(m_facility));
		sb.append(m_separator);
		sb.append("User: ");
		sb.append(m_user);
		sb.append(m_separator);
		sb.append("Session: ");
		sb.append(m_sessionID);
		sb.append(m_separator);
		sb.append("Host: ");
		sb.append(m_host);
		sb.append(m_separator);
		sb.append("Process: ");
		sb.append(m_process);
		sb.append(m_separator);
		sb.append("System: ");
		sb.append(m_system);
		sb.append(m_separator);

        sb.append("Attributes: ").append(m_separator);
        // If a name lookup throws, the remaining attributes are left out and the text built so far
        // is returned.
        try
        {
            for(Iterator iter = m_attributes.entrySet().iterator(); iter.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iter.next();
                sb.append("\t");
                // Keys are decimal strings, so each is parsed back to the attribute ID for the
                // name lookup.
                sb.append(getSource().attributeIDToName(
                    (new Integer(entry.getKey().toString()).intValue())));
                sb.append('=');
                sb.append(entry.getValue());
                sb.append(m_separator);
            }
        }
        catch(UamsIllegalArgumentException naex)
        {
        }
        return sb.toString();
    }

	/**
	 * Compares given object to this instance
	 *
	 * @param   obj   Object to compare to
	 *
	 * @return  <tt>false</tt> if the argument is not a UamsLogEventImpl object
	 *          or has different member or attribute values. <tt>true</tt> otherwise.
	 */
    public boolean equals(Object obj)
    {
    	if (!(obj instanceof UamsLogEventImpl))
    	{
    		return false;
    	}

    	UamsLogEventImpl o = (UamsLogEventImpl)obj;
    	// m_eventInfo is compared by reference, so both events must hold the same definition
    	// instance.
    	if (	m_eventID != o.m_eventID ||
    			m_timestamp != o.m_timestamp ||
    			!m_srcName.equals(o.m_srcName) ||
    			!m_user.equals(o.m_user) ||
    			m_facility != o.m_facility ||
    			!m_host.equals(o.m_host) ||
    			!m_process.equals(o.m_process) ||
    			m_setMask != o.m_setMask ||
    			m_severity != o.m_severity ||
    			!m_system.equals(o.m_system) ||
    			// eventInfo is transient
    			m_eventInfo != o.m_eventInfo
    		)
    	{
    		return false;
    	}

    	if (m_attributes.size() != o.m_attributes.size())
    	{
    		return false;
    	}

		for (Iterator iter = m_attributes.entrySet().iterator(); iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			Object key = entry.getKey();
			Object value = entry.getValue();
			// The sizes already match, so every key here must map to an equal value in o. A
			// missing key yields null, which fails the check.
			Object oval = o.m_attributes.get(key);
			if (!value.equals(oval))
			{
				return false;
			}
		}

		return true;
    }
}
