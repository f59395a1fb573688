/*
 * Carries fixed event metadata (timestamp, ID, source bundle and name, severity, facility, user,
 * host, process, system, session) plus attributes addressed by int ID. There are getters for every
 * primitive type, String and Object and for their arrays, but setters only for int, long, double,
 * String, Object and byte[]. Every typed accessor can throw UamsIllegalArgumentException.
 */
package mellano.uams.log;

import mellano.uams.UamsIllegalArgumentException;

// A log event raised from a UamsLogEventBundle, carrying typed attributes by ID.
public interface UamsLogEvent {
	long getTimestamp();
	int getEventID();
	UamsLogEventBundle getSource();
	String getSourceName();
	/**
	 * LogServiceStub ANDs getSeverity and getFacility with its configured masks, so both are read
	 * as bit sets.
	 */
	int getSeverity();
	int getFacility();
	String getUser();
	String getHost();
	String getProcess();
	String getSystem();
	String getSessionID();
	char getChar(int attrID) throws UamsIllegalArgumentException;
	byte getByte(int attrID) throws UamsIllegalArgumentException;
	short getShort(int attrID) throws UamsIllegalArgumentException;
	/**
	 * Each setter returns a UamsLogEvent, so calls can be chained, for example event.setInt(1,
	 * 5).setString(2, "x").
	 */
	UamsLogEvent setInt(int attrID, int val) throws UamsIllegalArgumentException;
	int getInt(int attrID) throws UamsIllegalArgumentException;
	UamsLogEvent setLong(int attrID, long val) throws UamsIllegalArgumentException;
	long getLong(int attrID) throws UamsIllegalArgumentException;
	float getFloat(int attrID) throws UamsIllegalArgumentException;
	UamsLogEvent setDouble(int attrID, double val) throws UamsIllegalArgumentException;
	double getDouble(int attrID) throws UamsIllegalArgumentException;
	UamsLogEvent setString(int attrID, String val) throws UamsIllegalArgumentException;
	String getString(int attrID) throws UamsIllegalArgumentException;
	boolean getBoolean(int attrID) throws UamsIllegalArgumentException;
	UamsLogEvent setObject(int attrID, Object val) throws UamsIllegalArgumentException;
	Object getObject(int attrID) throws UamsIllegalArgumentException;
	char[] getCharArray(int attrID) throws UamsIllegalArgumentException;
	UamsLogEvent setByteArray(int attrID, byte[] val) throws UamsIllegalArgumentException;
	byte[] getByteArray(int attrID) throws UamsIllegalArgumentException;
	short[] getShortArray(int attrID) throws UamsIllegalArgumentException;
	int[] getIntArray(int attrID) throws UamsIllegalArgumentException;
	long[] getLongArray(int attrID) throws UamsIllegalArgumentException;
	float[] getFloatArray(int attrID) throws UamsIllegalArgumentException;
	double[] getDoubleArray(int attrID) throws UamsIllegalArgumentException;
	String[] getStringArray(int attrID) throws UamsIllegalArgumentException;
	boolean[] getBooleanArray(int attrID) throws UamsIllegalArgumentException;
	Object[] getObjectArray(int attrID) throws UamsIllegalArgumentException;
}
