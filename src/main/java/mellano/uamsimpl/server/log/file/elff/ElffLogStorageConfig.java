/*
 * Adapts the generic LogStorageConfig to ELFF by making its field array an ElffEntryInfo[] and
 * turning each configured type name into an ELFF type code.
 */
package mellano.uamsimpl.server.log.file.elff;

import mellano.uams.UamsConfigurationException;
import mellano.uams.module.UamsConfigProperties;
import mellano.uamsimpl.server.log.LogRecordFieldInfo;
import mellano.uamsimpl.server.log.LogStorageConfig;

public class ElffLogStorageConfig extends LogStorageConfig
{
    public ElffLogStorageConfig(UamsConfigProperties props)
        throws
            UamsConfigurationException
    {
        super(props);
    }

    @Override
    public LogRecordFieldInfo[] createFieldInfoArray(int len)
        throws
            UamsConfigurationException
    {
        return new ElffEntryInfo[len];
    }

    @Override
    public LogRecordFieldInfo newFieldInfo(String fieldName, String fieldType)
        throws
            UamsConfigurationException
    {
        // Convert type into engine-specific ELFF type
        int elffType = ElffEntryInfo.strToType(fieldType);

        // An unknown name such as "float" yields -1 and stops configuration here, instead of
        // producing a column that write would leave empty.
        if (elffType == -1)
           throw new UamsConfigurationException("Unexpected ELFF type: " + fieldType);

        // Create new ELFF entry
        return new ElffEntryInfo(fieldName, elffType);
    }

}
