package mellano.uamsimpl.server.log;

import mellano.uams.UamsOperationException;

/**
 * Stores one record, reading field i of the record from the formatter at position i.
 */
public interface LogWriter
{
    public void write(LogFormatter formatter) throws UamsOperationException;

    /** The record layout; position i describes field i. */
    public LogRecordFieldInfo[] getStorageInfo();
}
