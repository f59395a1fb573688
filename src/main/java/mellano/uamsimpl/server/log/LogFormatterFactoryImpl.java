/*
 * Turns a log event into field values by record position. The factory holds a position-to-name
 * map, either given at construction or built once from the writer's field layout. Each
 * EventFormatter resolves a position to a name, then to a header value or a bundle attribute, and
 * converts it to the requested type. Every typed getter goes through getValue, so a missing
 * mapping or an unset value throws UamsIllegalArgumentException instead of returning null. The map
 * is shared by all formatters, so without a given map setFields must run before any formatter is
 * read.
 */
package mellano.uamsimpl.server.log;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.log.UamsLogEvent;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.log.UamsLogEventInfo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the formatter of an event. Position i takes the value named in the position map (Integer
 * position to name): a header field (date, time, s-bundle, s-eventid, s-severity, s-facility,
 * s-host, s-process, s-system, s-sessionid, c-uid, cs-user = the USER_ID attribute, cs-data = all
 * attributes) or else an attribute name of the event's bundle. Without a map, each position takes
 * the value named by the writer's field at that position.
 */
public class LogFormatterFactoryImpl
{
    protected String m_name;
    /**
     * Maps Integer positions to field names; stays null until it is given or built by setFields.
     */
    protected Map m_posToAttr;

    public LogFormatterFactoryImpl(String name)
    {
        this(name, null);
    }

    public LogFormatterFactoryImpl(String name, Map posToAttr)
    {
        m_name = name;
        m_posToAttr = posToAttr;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Called with the writer's layout; used only when no position map was given.
     */
    public void setFields(LogRecordFieldInfo[] fields)
    {
        // A map given at construction wins, and a map that was already built is never rebuilt, so
        // only the first setFields call has any effect.
        if (m_posToAttr != null || fields == null)
            return;
        Map map = new HashMap();
        // Position i maps to the name of fields[i]; for example, fields named date and s-host give
        // 0 -> date and 1 -> s-host.
        for (int i = 0; i < fields.length; i++)
            map.put(new Integer(i), fields[i].getName());
        m_posToAttr = map;
    }

    public LogFormatter newFormatter(UamsLogEvent event)
    {
        return new EventFormatter(event);
    }

    protected class EventFormatter implements LogFormatter
    {
        protected UamsLogEvent m_event;

        protected EventFormatter(UamsLogEvent event)
        {
            m_event = event;
        }

        protected Object getValue(int pos) throws UamsIllegalArgumentException
        {
            // A null map and a position missing from the map are treated alike.
            String key = (m_posToAttr == null) ? null : (String)m_posToAttr.get(new Integer(pos));
            if (key == null)
                throw new UamsIllegalArgumentException("No field at position " + pos);
            UamsLogEvent e = m_event;
            // Names match without regard to case, and both date and time yield the same raw
            // timestamp as a Long.
            if (key.equalsIgnoreCase("date") || key.equalsIgnoreCase("time"))
                return new Long(e.getTimestamp());
            if (key.equalsIgnoreCase("s-bundle"))
                return e.getSourceName();
            if (key.equalsIgnoreCase("s-eventid"))
                return new Integer(e.getEventID());
            if (key.equalsIgnoreCase("s-severity"))
                return new Integer(e.getSeverity());
            if (key.equalsIgnoreCase("s-facility"))
                return new Integer(e.getFacility());
            if (key.equalsIgnoreCase("s-host"))
                return e.getHost();
            if (key.equalsIgnoreCase("s-process"))
                return e.getProcess();
            if (key.equalsIgnoreCase("s-system"))
                return e.getSystem();
            if (key.equalsIgnoreCase("s-sessionid"))
                return e.getSessionID();
            if (key.equalsIgnoreCase("c-uid"))
                return e.getUser();
            if (key.equalsIgnoreCase("cs-data"))
                return getData();
            // cs-user is an alias: it is rewritten to USER_ID and then looked up like any other
            // attribute name.
            if (key.equalsIgnoreCase("cs-user"))
                key = "USER_ID";
            UamsLogEventBundle bundle = e.getSource();
            // Any other name is resolved to an attribute id of the event's bundle and read through
            // getAttribute.
            return getAttribute(bundle.attributeNameToID(key));
        }

        /** All attributes of the event as NAME=value, one line. */
        protected String getData()
        {
            UamsLogEventBundle bundle = m_event.getSource();
            UamsLogEventInfo info = bundle.getEventInfo(m_event.getEventID());
            StringBuffer sb = new StringBuffer();
            // Walks the ids set in the event info's attribute mask, starting from -1 and stopping
            // when nextAttrId returns -1.
            for (int id = UamsLogEventBundle.nextAttrId(info.attrMask, -1); id != -1;
                 id = UamsLogEventBundle.nextAttrId(info.attrMask, id))
            {
                // An unset attribute is skipped along with its separator, so with B unset the text
                // is "A=1, C=x".
                try
                {
                    Object v = getAttribute(id);
                    if (sb.length() > 0)
                        sb.append(", ");
                    sb.append(bundle.getAttributeInfo(id).name).append('=').append(v);
                }
                catch (UamsIllegalArgumentException notSet) {}
            }
            // Line breaks become spaces so the data stays within one record line.
            return sb.toString().replace('\n', ' ').replace('\r', ' ');
        }

        protected Object getAttribute(int id) throws UamsIllegalArgumentException
        {
            UamsLogEventBundle bundle = m_event.getSource();
            Object v;
            try
            {
                // Reads the value with the getter for the attribute's declared type and boxes
                // primitives. A type not listed falls back to the bundle's string form of the
                // value.
                switch (bundle.getAttributeInfo(id).type)
                {
                    case UamsLogEventBundle.ATTR_TYPE_INT: v = new Integer(m_event.getInt(id)); break;
                    case UamsLogEventBundle.ATTR_TYPE_LONG: v = new Long(m_event.getLong(id)); break;
                    case UamsLogEventBundle.ATTR_TYPE_DOUBLE: v = new Double(m_event.getDouble(id)); break;
                    case UamsLogEventBundle.ATTR_TYPE_STRING: v = m_event.getString(id); break;
                    case UamsLogEventBundle.ATTR_TYPE_OBJECT: v = m_event.getObject(id); break;
                    case UamsLogEventBundle.ATTR_TYPE_BYTE_ARRAY: v = m_event.getByteArray(id); break;
                    default: v = bundle.getStringAttributeValue(m_event, id);
                }
            }
            catch (RuntimeException notSet)
            {
                // A RuntimeException from the type lookup or the getter counts as not set, just
                // like a null value, so both end in the same UamsIllegalArgumentException.
                v = null;
            }
            if (v == null)
                throw new UamsIllegalArgumentException("Attribute " + id + " is not set");
            return v;
        }

        public String getString(int pos) throws UamsIllegalArgumentException
        {
            Object v = getValue(pos);
            // A byte[] value is decoded with the platform default charset. Anything else uses
            // toString, so a Long timestamp becomes its decimal digits.
            return (v instanceof byte[]) ? new String((byte[])v) : v.toString();
        }

        public int getInt(int pos) throws UamsIllegalArgumentException
        {
            return getNumber(pos).intValue();
        }

        public long getLong(int pos) throws UamsIllegalArgumentException
        {
            return getNumber(pos).longValue();
        }

        public double getDouble(int pos) throws UamsIllegalArgumentException
        {
            return getNumber(pos).doubleValue();
        }

        protected Number getNumber(int pos) throws UamsIllegalArgumentException
        {
            Object v = getValue(pos);
            try
            {
                // A value that is not a Number is trimmed and parsed as a BigDecimal, so " 42 "
                // gives 42. intValue and longValue then drop any fraction (3.9 becomes 3) and wrap
                // values that are out of range.
                return (v instanceof Number) ? (Number)v : new BigDecimal(v.toString().trim());
            }
            catch (NumberFormatException e)
            {
                // Non-numeric text is reported as UamsIllegalArgumentException, so callers see one
                // exception type for every failure.
                throw new UamsIllegalArgumentException("Not a number at position " + pos);
            }
        }

        public Object getObject(int pos) throws UamsIllegalArgumentException
        {
            return getValue(pos);
        }

        public byte[] getByteArray(int pos) throws UamsIllegalArgumentException
        {
            Object v = getValue(pos);
            // A value that is not an array is encoded with the platform default charset.
            return (v instanceof byte[]) ? (byte[])v : v.toString().getBytes();
        }
    }
}
