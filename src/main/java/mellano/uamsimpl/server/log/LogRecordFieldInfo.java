package mellano.uamsimpl.server.log;

/**
 * One field of a log record: its name and a storage-specific type code.
 */
public class LogRecordFieldInfo
{
    protected String m_name;
    protected int m_type;

    public LogRecordFieldInfo(String name, int type)
    {
        m_name = name;
        m_type = type;
    }

    public String getName()
    {
        return m_name;
    }

    public int getType()
    {
        return m_type;
    }
}
