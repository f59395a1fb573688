/*
 * Abstract base for a catalogue of log events and their typed attributes, where an event's or
 * attribute's ID is its position in one of the two arrays handed to the constructor. Lookups by ID
 * index those arrays directly, and lookups by name scan them ignoring case. getBundle caches
 * bundle instances by class name in a static table and creates them by reflection. isLoggable
 * reads per-bundle flags built lazily from a global filter, which is loaded once for all bundles
 * from a system property. Attribute sets are 64-bit masks: attrMask and nextAttrId build and walk
 * them, and getStringAttributeValue renders one attribute as text by its type code.
 */
package mellano.uams.log;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsSystem;

import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

public abstract class UamsLogEventBundle {

    /**
     * Property read by globalFilter to find the filter class; the null default means no filter, so
     * every event is loggable.
     */
    public static final String PN_LOGSERVICE_FILTER_CLASS = "log.filter.class";
    public static final String DEFAULT_LOGSERVICE_FILTER_CLASS = null;

    /**
     * Descriptor of an attribute's type.
     */
    public static final byte ATTR_TYPE_CHAR = 1;
    public static final byte ATTR_TYPE_BYTE = 2;
    public static final byte ATTR_TYPE_SHORT = 3;
    public static final byte ATTR_TYPE_INT = 4;
    public static final byte ATTR_TYPE_LONG = 5;
    public static final byte ATTR_TYPE_FLOAT = 6;
    public static final byte ATTR_TYPE_DOUBLE = 7;
    public static final byte ATTR_TYPE_STRING = 8;
    public static final byte ATTR_TYPE_BOOL = 9;
    public static final byte ATTR_TYPE_OBJECT = 16;

    /**
     * Each array code is its element code plus 16, e.g. INT_ARRAY 20 = INT 4 + 16 and OBJECT_ARRAY
     * 32 = OBJECT 16 + 16; getStringAttributeValue switches on exactly these values.
     */
    public static final byte ATTR_TYPE_CHAR_ARRAY = 17;
    public static final byte ATTR_TYPE_BYTE_ARRAY = 18;
    public static final byte ATTR_TYPE_SHORT_ARRAY = 19;
    public static final byte ATTR_TYPE_INT_ARRAY = 20;
    public static final byte ATTR_TYPE_LONG_ARRAY = 21;
    public static final byte ATTR_TYPE_FLOAT_ARRAY = 22;
    public static final byte ATTR_TYPE_DOUBLE_ARRAY = 23;
    public static final byte ATTR_TYPE_STRING_ARRAY = 24;
    public static final byte ATTR_TYPE_BOOL_ARRAY = 25;
    public static final byte ATTR_TYPE_OBJECT_ARRAY = 32;

    /**
     * Max number of attributes supported in log message.
     */
    public static final int MAX_ATTRIBUTE = 64;

    /**
     * Definitions of severity values
     */
    public static final int S_UAMS_FATAL = 1;
    public static final int S_UAMS_ERROR = 2;
    public static final int S_UAMS_WARNING = 4;
    public static final int S_UAMS_INFO = 8;
    public static final int S_UAMS_TRACE = 16;
    /**
     * Severities are distinct bits so they can be combined in masks: DEBUG is 16 << 1 = 32, and
     * the audit levels go on as 64, 128, 256, 512 and 1024.
     */
    public static final int S_UAMS_DEBUG = S_UAMS_TRACE << 1;

    public static final int S_AUDIT_CRITICAL = S_UAMS_DEBUG << 1;
    public static final int S_AUDIT_HIGH = S_AUDIT_CRITICAL << 1;
    public static final int S_AUDIT_MEDIUM = S_AUDIT_HIGH << 1;
    public static final int S_AUDIT_LOW = S_AUDIT_MEDIUM << 1;
    public static final int S_AUDIT_VERY_LOW = S_AUDIT_LOW << 1;

    /**
     * Definitions of facility values
     */
    public static final int F_UAMS_LOGIN_SERVICE = 1;
    /**
     * Facilities each take one bit, starting at bit 0 for the login service, so the UAMS
     * facilities fill bits 0 to 21 (RESERVED_3 = 1 << 21).
     */
    public static final int F_UAMS_SESSION_CONTROL = F_UAMS_LOGIN_SERVICE << 1;
    public static final int F_UAMS_TICKET_SERVICE = F_UAMS_SESSION_CONTROL << 1;
    public static final int F_UAMS_AUTHORIZATION_SERVICE = F_UAMS_TICKET_SERVICE << 1;
    public static final int F_UAMS_AUDIT_SERVICE = F_UAMS_AUTHORIZATION_SERVICE << 1;
    public static final int F_UAMS_PROFILE_SERVICE = F_UAMS_AUDIT_SERVICE << 1;
    public static final int F_UAMS_CREDENTIAL_SERVICE = F_UAMS_PROFILE_SERVICE << 1;
    public static final int F_UAMS_ADMINISTRATION = F_UAMS_CREDENTIAL_SERVICE << 1;
    public static final int F_UAMS_NOTIFICATION_SERVICE = F_UAMS_ADMINISTRATION << 1;
    public static final int F_UAMS_MODULE_MANAGEMENT = F_UAMS_NOTIFICATION_SERVICE << 1;
    public static final int F_UAMS_OBJECT_STORAGE = F_UAMS_MODULE_MANAGEMENT << 1;
    public static final int F_UAMS_USER_STORAGE = F_UAMS_OBJECT_STORAGE << 1;
    public static final int F_UAMS_SYSTEM = F_UAMS_USER_STORAGE << 1;
    public static final int F_UAMS_TRANSPORT = F_UAMS_SYSTEM << 1;
    public static final int F_UAMS_CONNECTIVITY = F_UAMS_TRANSPORT << 1;
    public static final int F_UAMS_STARTUP = F_UAMS_CONNECTIVITY << 1;
    public static final int F_UAMS_UTILS = F_UAMS_STARTUP << 1;
    public static final int F_UAMS_TOOLS = F_UAMS_UTILS << 1;
    public static final int F_UAMS_SERIALIZATION = F_UAMS_TOOLS << 1;
    public static final int F_UAMS_ENCRYPTION_SERVICE = F_UAMS_SERIALIZATION << 1;
    public static final int F_UAMS_RESERVED_2 = F_UAMS_ENCRYPTION_SERVICE << 1;
    public static final int F_UAMS_RESERVED_3 = F_UAMS_RESERVED_2 << 1;

    /**
     * Application facilities fill bits 22 to 30; F_APPLICATION_9 is 1 << 30, so the sign bit is
     * never used.
     */
    public static final int F_APPLICATION_GENERIC = F_UAMS_RESERVED_3 << 1;
    public static final int F_APPLICATION_2 = F_APPLICATION_GENERIC << 1;
    public static final int F_APPLICATION_3 = F_APPLICATION_2 << 1;
    public static final int F_APPLICATION_4 = F_APPLICATION_3 << 1;
    public static final int F_APPLICATION_5 = F_APPLICATION_4 << 1;
    public static final int F_APPLICATION_6 = F_APPLICATION_5 << 1;
    public static final int F_APPLICATION_7 = F_APPLICATION_6 << 1;
    public static final int F_APPLICATION_8 = F_APPLICATION_7 << 1;
    public static final int F_APPLICATION_9 = F_APPLICATION_8 << 1;

    /**
     * Every term is a different bit, so the sum equals a bitwise OR; bits 0 to 21 give 2^22 - 1 =
     * 4194303.
     */
    public static final int F_UAMS_ALL = F_UAMS_LOGIN_SERVICE + F_UAMS_SESSION_CONTROL + F_UAMS_TICKET_SERVICE +
                                         F_UAMS_AUTHORIZATION_SERVICE + F_UAMS_AUDIT_SERVICE + F_UAMS_PROFILE_SERVICE +
                                         F_UAMS_CREDENTIAL_SERVICE + F_UAMS_ADMINISTRATION + F_UAMS_NOTIFICATION_SERVICE +
                                         F_UAMS_MODULE_MANAGEMENT + F_UAMS_OBJECT_STORAGE + F_UAMS_USER_STORAGE +
                                         F_UAMS_SYSTEM + F_UAMS_TRANSPORT + F_UAMS_CONNECTIVITY + F_UAMS_STARTUP +
                                         F_UAMS_UTILS + F_UAMS_TOOLS + F_UAMS_SERIALIZATION + F_UAMS_ENCRYPTION_SERVICE +
                                         F_UAMS_RESERVED_2 + F_UAMS_RESERVED_3;

    /**
     * Bits 22 to 30 sum to 2^31 - 2^22 = 2143289344.
     */
    public static final int F_APPLICATION_ALL = F_APPLICATION_GENERIC + F_APPLICATION_2 + F_APPLICATION_3 +
                                                F_APPLICATION_4 + F_APPLICATION_5 + F_APPLICATION_6 + F_APPLICATION_7 +
                                                F_APPLICATION_8 + F_APPLICATION_9;

    /**
     * Together all 31 low bits are set, giving 2147483647, which is Integer.MAX_VALUE.
     */
    public static final int F_ALL = F_UAMS_ALL + F_APPLICATION_ALL;

    /**
     * Returns an instance of UamsLogEventBundle with the given name.
     * @param bundleClassName name of UamsLogEventBundle class
     * @return UamsLogEventBundle instance 
     */
    public static UamsLogEventBundle getBundle(String bundleClassName) {
        try {
            // The cache is static and keyed by class name, so every caller asking for the same
            // name gets the instance created first.
            UamsLogEventBundle bundle = (UamsLogEventBundle)m_bundleInst.get(bundleClassName);
            if (bundle != null) {
                return bundle;
            }
            // The named class needs a public no-argument constructor; any failure (class not
            // found, instantiation, wrong type) is printed and null is returned with nothing
            // cached, so a later call tries again.
            bundle = (UamsLogEventBundle)Class.forName(bundleClassName).newInstance();
            m_bundleInst.put(bundleClassName, bundle);
            return bundle;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns a new log event instance of a given event
     */
    public UamsLogEvent getEvent(int eventId, String user, String ticket, String system)
            throws UamsIllegalArgumentException {
        // The event gets this bundle; severity and facility are left to the UamsLogEventImpl
        // constructor in this variant.
        return new UamsLogEventImpl(eventId, this, user, ticket, system);
    }
    
    /**
     * Returns a new log event instance of a given event
     */
    public UamsLogEvent getEvent(int eventId, String user, String ticket, String system, int severity, int facility)
            throws UamsIllegalArgumentException {
        return new UamsLogEventImpl(eventId, this, user, ticket, severity, facility, system);
    }

	public final UamsLogAttributeInfo getAttributeInfo(int id) {
        try {
            // An ID outside the array gives null rather than an exception, because the index
            // failure is caught.
            return m_attributeMap[id];
        }
        catch (Exception e) {
            return null;
        }
    }

	public final UamsLogAttributeInfo getAttributeInfo(String attributeName) {
        for (int i = 0; i < m_attributeMap.length; i++) {
			UamsLogAttributeInfo ai = m_attributeMap[i];
            // Case-insensitive linear scan; with duplicate names the lowest index wins, and a null
            // name throws NullPointerException since nothing here catches it.
            if (attributeName.equalsIgnoreCase(ai.name))
                return ai;
        }
        return null;
    }

	public final UamsLogEventInfo getEventInfo(int id) {
        try {
            return m_eventMap[id];
        }
        catch (Exception e) {
            return null;
        }
    }

	public final UamsLogEventInfo getEventInfo(String eventName) {
        try {
            // An unknown name makes eventNameToID throw, and the catch turns that into null.
            return m_eventMap[eventNameToID(eventName)];
        }
        catch (Exception e) {
            return null;
        }
    }

    public boolean isLoggable(int eventId) {
        try {
            // An out-of-range ID, or an exception while the flags are built, yields false.
            return filterMap()[eventId];
        } catch (Exception e) {
            return false;
        }
    }

    public boolean isLoggable(String eventName) {
        try {
            // The name is resolved to its ID ignoring case, then the same flag is read; unknown
            // names give false.
            return filterMap()[eventNameToID(eventName)];
        } catch (Exception e) {
            return false;
        }
    }

    protected ResourceBundle getResourceBundle(Locale loc) {
        // m_resBundleName is the base name; ResourceBundle.getBundle throws
        // MissingResourceException when no bundle is found.
        return ResourceBundle.getBundle(m_resBundleName, loc);
    }

    protected ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle(m_resBundleName);
    }

    public int attributeNameToID(String attributeName)
            throws UamsIllegalArgumentException {
        // The returned index is the ID that getAttributeInfo(int) and event accessors use; an
        // unknown name throws without a message.
        for (int i = 0; i < m_attributeMap.length; i++) {
            if (attributeName.equalsIgnoreCase(m_attributeMap[i].name))
                return i;
        }
        throw new UamsIllegalArgumentException();
    }

    public String attributeIDToName(int attributeID)
            throws UamsIllegalArgumentException {
        try {
            // Unlike getAttributeInfo, an invalid ID here throws UamsIllegalArgumentException
            // instead of returning null.
            return m_attributeMap[attributeID].name;
        } catch (Exception e) {
            throw new UamsIllegalArgumentException();
        }
    }
    
    public int eventNameToID(String eventName)
        throws UamsIllegalArgumentException {
        // Same scan as attributeNameToID but over events; the first case-insensitive match gives
        // the ID.
        for (int i = 0; i < m_eventMap.length; i++) {
            if (eventName.equalsIgnoreCase(m_eventMap[i].name))
                return i;
        }
        throw new UamsIllegalArgumentException();
    }

    public String eventIDToName(int eventID)
        throws UamsIllegalArgumentException {
        try {
            // Out-of-range IDs become UamsIllegalArgumentException.
            return m_eventMap[eventID].name;
        } catch (Exception e) {
            throw new UamsIllegalArgumentException();
        }
    }

    /**
     * 
     * @param attrId is an attribute id
     * @return a mask for a specific atribute id
     * @exception IllegalArgumentException if the attrId is sent on invalid
     *            number (out of bounds).
     */
    public static long attrMask(int attrId) throws IllegalArgumentException {
        // The limit is 64 because a mask is a long with one bit per attribute ID.
        if (attrId < 0 || attrId >= MAX_ATTRIBUTE)
            throw new IllegalArgumentException(
                    "The attribute id is out of bounds.");
        // For example attrId 5 gives 1L << 5 = 32.
        return 1L << attrId;
    }
    
    /**
     * Finds the next id of event's attributes. The method should be used 
     * to iterate through existing attributes.
     * 
     * @param entryAttrMask the list of available attributes encoded as bit
     *            mask.
     * @param entryAttrId previous id of an attribute.
     * @return the next id on succes. Or -1 if no other attribute id is found
     *         on mask bits.
     */
    public static int nextAttrId(long entryAttrMask, int entryAttrId) {
        // Scanning starts just after entryAttrId, so pass -1 to get the lowest ID; for mask 20
        // (bits 2 and 4) the calls give 2, then 4, then -1. An entryAttrId of 63 or more returns
        // -1 at once.
        for (int nextId = entryAttrId + 1; nextId < MAX_ATTRIBUTE; nextId++) {
            if (((1L << nextId) & entryAttrMask) != 0L)
                return nextId;
        }
        return -1;
    }
    
    /**
     * Returns an attribute value of a given UamsLogEvent as a String.
     */
     public String getStringAttributeValue(UamsLogEvent event, int attrID)
	throws UamsIllegalArgumentException {
        int i;
        StringBuffer sb;
        char[] charArray;
        short[] shortArray;
        int[] intArray;
        long[] longArray;
        float[] floatArray;
        double[] doubleArray;
        String[] stringArray;
        boolean[] booleanArray;
        Object[] objArray;
	    
        // The type code comes from the attribute info; an ID with no info makes getAttributeInfo
        // return null, so this line throws NullPointerException rather than the declared
        // exception.
        switch (getAttributeInfo(attrID).type) {
	   	case ATTR_TYPE_CHAR:
	       return String.valueOf(event.getChar(attrID));
        case ATTR_TYPE_BYTE:
	       return String.valueOf(event.getByte(attrID));
	   	case ATTR_TYPE_SHORT:
	       return String.valueOf(event.getShort(attrID));
	   	case ATTR_TYPE_INT:
	       return String.valueOf(event.getInt(attrID));
	   	case ATTR_TYPE_LONG:
	       return String.valueOf(event.getLong(attrID));
	   	case ATTR_TYPE_FLOAT:
	       return String.valueOf(event.getFloat(attrID));
	   	case ATTR_TYPE_DOUBLE:
	       return String.valueOf(event.getDouble(attrID));
	   	case ATTR_TYPE_STRING:
	       return event.getString(attrID);
	   	case ATTR_TYPE_BOOL:
	       return String.valueOf(event.getBoolean(attrID));
	   	case ATTR_TYPE_OBJECT:
	       // String.valueOf renders a null object as "null".
	       return String.valueOf(event.getObject(attrID));
	   	case ATTR_TYPE_CHAR_ARRAY:
	       // Arrays render as a bracketed list with commas and no spaces, e.g. {1,2,3} gives
	       // "[1,2,3]" and an empty array gives "[]"; the comma is skipped after the last element.
	       sb = new StringBuffer();
	       sb.append("[");
	       charArray = event.getCharArray(attrID);
	       for (i = 0; i < charArray.length; i++) {
	           sb.append(charArray[i]);
	           if (i != charArray.length - 1)
	               sb.append(",");
	       }
	       sb.append("]");
	       return sb.toString();
        case ATTR_TYPE_BYTE_ARRAY:
           sb = new StringBuffer();
           sb.append("[");
           // Bytes are appended as signed numbers, so a byte of -1 shows as "-1".
           byte[] byteArray = event.getByteArray(attrID);
           for (i = 0; i < byteArray.length; i++) {
               sb.append(byteArray[i]);
               if (i != byteArray.length - 1)
                   sb.append(",");
           }
           sb.append("]");
           return sb.toString();
	   	case ATTR_TYPE_SHORT_ARRAY:
	       sb = new StringBuffer();
	       sb.append("[");
	       shortArray = event.getShortArray(attrID);
	       for (i = 0; i < shortArray.length; i++) {
	           sb.append(shortArray[i]);
	           if (i != shortArray.length - 1)
	               sb.append(",");
	       }
	       sb.append("]");
	       return sb.toString();
	   	case ATTR_TYPE_INT_ARRAY:
            sb = new StringBuffer();
            sb.append("[");
            intArray = event.getIntArray(attrID);
            for (i = 0; i < intArray.length; i++) {
                sb.append(intArray[i]);
                if (i != intArray.length - 1)
                    sb.append(",");
            }
            sb.append("]");
            return sb.toString();
	   	case ATTR_TYPE_LONG_ARRAY:
	       sb = new StringBuffer();
	       sb.append("[");
	       longArray = event.getLongArray(attrID);
	       for (i = 0; i < longArray.length; i++) {
	           sb.append(longArray[i]);
	           if (i != longArray.length - 1)
	               sb.append(",");
	       }
	       sb.append("]");
	       return sb.toString();
	   	case ATTR_TYPE_FLOAT_ARRAY:
	       sb = new StringBuffer();
	       sb.append("[");
	       floatArray = event.getFloatArray(attrID);
	       for (i = 0; i < floatArray.length; i++) {
	           sb.append(floatArray[i]);
	           if (i != floatArray.length - 1)
	               sb.append(",");
	       }
	       sb.append("]");
	       return sb.toString();
	   	case ATTR_TYPE_DOUBLE_ARRAY:
	       sb = new StringBuffer();
	       sb.append("[");
	       doubleArray = event.getDoubleArray(attrID);
	       for (i = 0; i < doubleArray.length; i++) {
	           sb.append(doubleArray[i]);
	           if (i != doubleArray.length - 1)
	               sb.append(",");
	       }
	       sb.append("]");
	       return sb.toString();
	   	case ATTR_TYPE_STRING_ARRAY:
	       sb = new StringBuffer();
	       sb.append("[");
	       stringArray = event.getStringArray(attrID);
	       for (i = 0; i < stringArray.length; i++) {
	           // StringBuffer.append writes a null element as "null".
	           sb.append(stringArray[i]);
	           if (i != stringArray.length - 1)
	               sb.append(",");
	       }
	       sb.append("]");
	       return sb.toString();
	   	case ATTR_TYPE_BOOL_ARRAY:
	       sb = new StringBuffer();
	       sb.append("[");
	       booleanArray = event.getBooleanArray(attrID);
	       for (i = 0; i < booleanArray.length; i++) {
	           sb.append(booleanArray[i]);
	           if (i != booleanArray.length - 1)
	               sb.append(",");
	       }
	       sb.append("]");
	       return sb.toString();
	   	case ATTR_TYPE_OBJECT_ARRAY:
	       sb = new StringBuffer();
	       sb.append("[");
	       objArray = event.getObjectArray(attrID);
	       for (i = 0; i < objArray.length; i++) {
	           // Each element is appended through its toString, or "null" for a null element.
	           sb.append(objArray[i]);
	           if (i != objArray.length - 1)
	               sb.append(",");
	       }
	       sb.append("]");
	       return sb.toString();
	       
        default:
           // Reached for any code not listed above, e.g. 0 or 10.
           throw new UamsIllegalArgumentException("Invalid attribute type");
        }
    }
    /**
     * The arrays are stored as given, not copied. The indexes of the loggable flags line up with
     * m_eventMap.
     */
    public UamsLogEventBundle(UamsLogAttributeInfo[] attrInfo, UamsLogEventInfo[] eventInfo, String resourceBundleClass) {
        // Position in each array is the ID used by every lookup in this class, so reordering the
        // arrays changes the IDs.
        m_attributeMap = attrInfo;
        m_eventMap = eventInfo;
        // Used as the base name for ResourceBundle.getBundle.
        m_resBundleName = resourceBundleClass;
    }

    /**
     * The loggable flags are computed once, on first use, from the global filter named by
     * log.filter.class. Without a global filter every event is loggable.
     */
    private synchronized boolean[] filterMap() {
        // The flags are built once per bundle under the bundle's lock, so concurrent first calls
        // build them only once; if the filter throws, m_filterMap stays null and the next call
        // tries again.
        if (m_filterMap == null) {
            UamsLogGlobalFilter filter = globalFilter();
            int i=0, l = m_eventMap.length;
            boolean[] map = new boolean[l];
            for (; i < l; i++) {
                // The filter is asked by event name, not ID; with no filter each flag is true.
                map[i] = (filter != null? filter.isLoggable(this, m_eventMap[i].name) : true);
            }
            m_filterMap = map;
        }
        return m_filterMap;
    }

    private static synchronized UamsLogGlobalFilter globalFilter() {
        // Loaded at most once for all bundles; the flag is set before the attempt, so a class that
        // fails to load is not retried and the filter stays null, which makes every event
        // loggable.
        if (!m_logGlobalFilterLoaded) {
            String cls = UamsSystem.getProperty(PN_LOGSERVICE_FILTER_CLASS, DEFAULT_LOGSERVICE_FILTER_CLASS);
            m_logGlobalFilterLoaded = true;
            try {
                if (cls != null)
                    m_logGlobalFilter = (UamsLogGlobalFilter) Class.forName(cls).newInstance();
            } catch (Exception e) {
                // A failure is only printed to standard output; callers get null back.
                System.out.println(UamsException.getNestedMessage("Couldn't instantiate log filter: ", e));
            }
        }
        return m_logGlobalFilter;
    }
    /**
     * Static cache shared by all bundles; Hashtable synchronizes each get and put on its own.
     */
    private static Hashtable m_bundleInst = new Hashtable();
    private UamsLogAttributeInfo[] m_attributeMap;
    private UamsLogEventInfo[] m_eventMap;
    /**
     * Null until the first isLoggable call builds it; indexed like m_eventMap.
     */
    private boolean [] m_filterMap;
    private String m_resBundleName;

    /**
     * Shared by all bundles and set only inside globalFilter.
     */
    private static UamsLogGlobalFilter m_logGlobalFilter = null;
    private static boolean m_logGlobalFilterLoaded = false;
    
}
