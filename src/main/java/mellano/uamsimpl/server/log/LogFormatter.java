package mellano.uamsimpl.server.log;

import mellano.uams.UamsIllegalArgumentException;

/**
 * Gives the value of record field pos for one event. A value the event does not carry throws
 * UamsIllegalArgumentException.
 */
public interface LogFormatter
{
    public String getString(int pos) throws UamsIllegalArgumentException;

    public int getInt(int pos) throws UamsIllegalArgumentException;

    public long getLong(int pos) throws UamsIllegalArgumentException;

    public double getDouble(int pos) throws UamsIllegalArgumentException;

    public Object getObject(int pos) throws UamsIllegalArgumentException;

    public byte[] getByteArray(int pos) throws UamsIllegalArgumentException;
}
