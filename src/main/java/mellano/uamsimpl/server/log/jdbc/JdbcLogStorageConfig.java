/*
 * Storage configuration whose field descriptions are JdbcEntryInfo objects, so JdbcLogModule can
 * cast the stored field array to JdbcEntryInfo[] and JdbcWriter can bind each value by its type.
 */
package mellano.uamsimpl.server.log.jdbc;

import mellano.uams.UamsConfigurationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uamsimpl.server.log.LogRecordFieldInfo;
import mellano.uamsimpl.server.log.LogStorageConfig;

public class JdbcLogStorageConfig extends LogStorageConfig {

	public JdbcLogStorageConfig(UamsConfigProperties props)
		throws UamsConfigurationException {
		super(props);
	}

	@Override
	public LogRecordFieldInfo[] createFieldInfoArray(int len)
		throws UamsConfigurationException {
		// Returning a JdbcEntryInfo[] rather than a LogRecordFieldInfo[] is what lets
		// JdbcLogModule cast the field array.
		return new JdbcEntryInfo[len];
	}

	@Override
	public LogRecordFieldInfo newFieldInfo(String fieldName, String fieldType)
		throws UamsConfigurationException {

		// Type names match case-insensitively; BOOLEAN, BYTE, BYTES or unknown names fail here
		// with a configuration error.
		int type = JdbcEntryInfo.strToType(fieldType);
		if (type == -1)
			throw new UamsConfigurationException("Unexpected Jdbc type: "+fieldType);
		return new JdbcEntryInfo(fieldName, type);
	}
}
