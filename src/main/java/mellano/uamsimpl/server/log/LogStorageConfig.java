package mellano.uamsimpl.server.log;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsService;
import mellano.uams.log.UamsLogEventBundle;
import mellano.uams.module.UamsConfigProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Record layout of a log storage, read from the property "fields": a comma list of
 * name:TYPE[:value], one per record position. value names what the field holds (a header field of
 * LogFormatterFactoryImpl or an attribute name) and defaults to the field name. Example:
 * fields=date:TIMESTAMP,s-bundle:STRING,...,client_host:STRING:CLIENT_HOST
 */
public abstract class LogStorageConfig implements UamsService
{
    public static final String PN_FIELDS = "fields";

    /**
     * Header fields every stored event needs to be read back, in the order of
     * getMandatoryAttrPosMap.
     */
    public static final String[] MANDATORY_FIELDS = {"s-sessionid", "s-system", "s-process", "s-host",
        "c-uid", "s-facility", "s-severity", "s-bundle", "s-eventid", "date"};

    protected static final String[] HEADER_FIELDS = {"time", "cs-user", "cs-data"};

    protected LogRecordFieldInfo[] m_fields;
    protected Map m_posToAttr = new HashMap();
    protected Map m_attrToPos = new HashMap();

    public LogStorageConfig(UamsConfigProperties props) throws UamsConfigurationException
    {
        String list = null;
        try
        {
            list = props.getString(PN_FIELDS, null);
        }
        catch (Exception e)
        {
            throw new UamsConfigurationException(e.getMessage());
        }
        if (list == null)
            throw new UamsConfigurationException("Not configured: " + PN_FIELDS);
        String[] spec = list.split(",");
        m_fields = createFieldInfoArray(spec.length);
        for (int i = 0; i < spec.length; i++)
        {
            String[] part = spec[i].split(":");
            if (part.length < 2)
                throw new UamsConfigurationException("Field must be name:type : " + spec[i]);
            m_fields[i] = newFieldInfo(part[0].trim(), part[1].trim());
            m_posToAttr.put(new Integer(i), (part.length > 2 ? part[2] : part[0]).trim());
        }
    }

    public abstract LogRecordFieldInfo[] createFieldInfoArray(int len) throws UamsConfigurationException;

    public abstract LogRecordFieldInfo newFieldInfo(String fieldName, String fieldType) throws UamsConfigurationException;

    public LogRecordFieldInfo[] getStorageFields()
    {
        return m_fields;
    }

    /** Integer position to the name of what the field holds. */
    public Map getPosToAttrMap()
    {
        return m_posToAttr;
    }

    /**
     * Bundle to int[] of attribute id to record position (-1 when not stored), built for a bundle
     * the first time it is asked for.
     */
    public Map getAttrToPosMap()
    {
        return new HashMap()
        {
            public Object get(Object bundle)
            {
                return getAttrToPos((UamsLogEventBundle)bundle);
            }
        };
    }

    protected synchronized int[] getAttrToPos(UamsLogEventBundle bundle)
    {
        int[] map = (int[])m_attrToPos.get(bundle);
        if (map != null || bundle == null)
            return map;
        map = new int[UamsLogEventBundle.MAX_ATTRIBUTE];
        java.util.Arrays.fill(map, -1);
        for (int i = 0; i < m_fields.length; i++)
        {
            String name = (String)m_posToAttr.get(new Integer(i));
            if (isHeader(name))
                continue;
            try
            {
                map[bundle.attributeNameToID(name)] = i;
            }
            catch (UamsIllegalArgumentException notInBundle) {}
        }
        m_attrToPos.put(bundle, map);
        return map;
    }

    protected static boolean isHeader(String name)
    {
        for (int i = 0; i < MANDATORY_FIELDS.length; i++)
            if (MANDATORY_FIELDS[i].equalsIgnoreCase(name))
                return true;
        for (int i = 0; i < HEADER_FIELDS.length; i++)
            if (HEADER_FIELDS[i].equalsIgnoreCase(name))
                return true;
        return false;
    }

    /**
     * Positions of MANDATORY_FIELDS, counted from 1 (position 0 is the storage's own leading
     * column, e.g. the JDBC partition). Null when one of them is not stored.
     */
    public int[] getMandatoryAttrPosMap()
    {
        int[] pos = new int[MANDATORY_FIELDS.length];
        for (int m = 0; m < MANDATORY_FIELDS.length; m++)
        {
            pos[m] = -1;
            for (int i = 0; i < m_fields.length; i++)
                if (MANDATORY_FIELDS[m].equalsIgnoreCase((String)m_posToAttr.get(new Integer(i))))
                    pos[m] = i + 1;
            if (pos[m] == -1)
                return null;
        }
        return pos;
    }
}
