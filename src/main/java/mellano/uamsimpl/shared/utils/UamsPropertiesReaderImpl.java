package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsPropertiesReader;

import java.util.Map;

/**
 * Read-only properties view over a map.
 */
public class UamsPropertiesReaderImpl implements UamsPropertiesReader, java.io.Serializable
{
	protected Map m_map;

	public UamsPropertiesReaderImpl(Map map)
	{
		m_map = map;
	}

	public Object getProperty(String key)
	{
		return m_map.get(key);
	}
}
