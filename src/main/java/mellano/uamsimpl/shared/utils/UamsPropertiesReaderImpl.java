package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsPropertiesReader;
import mellano.uamscore.io.UamsSerializable;

import java.util.Map;

/**
 * Read-only properties view over a map.
 */
public class UamsPropertiesReaderImpl implements UamsPropertiesReader, java.io.Serializable, UamsSerializable
{
	protected Map m_map;

	/** For the UAMS object stream, which fills the fields. */
	public UamsPropertiesReaderImpl()
	{
	}

	public UamsPropertiesReaderImpl(Map map)
	{
		m_map = map;
	}

	public Object getProperty(String key)
	{
		return m_map.get(key);
	}
}
