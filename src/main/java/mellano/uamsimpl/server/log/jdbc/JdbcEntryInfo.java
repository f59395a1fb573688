/*
 * Describes one log field for JdbcWriter: a name plus an integer type code from the constants
 * here, with strToType turning configuration text into a code. The codes are this class's own, not
 * java.sql.Types values; JdbcWriter maps them to SQL types itself when binding parameters.
 */
package mellano.uamsimpl.server.log.jdbc;

import mellano.uamsimpl.server.log.LogRecordFieldInfo;

public class JdbcEntryInfo extends LogRecordFieldInfo
{
	public static final int ASCII_STREAM = 1;
	public static final int BIG_DECIMAL = 2;
	public static final int BINARY_STREAM  = 3;
	public static final int BOOLEAN = 4;
	public static final int BYTE = 5;
	public static final int BYTES = 6;
	public static final int DATE = 7;
	public static final int DOUBLE = 8;
	public static final int FLOAT = 9;
	public static final int INT = 10;
	public static final int LONG = 11;
	public static final int OBJECT = 12;
	public static final int SHORT = 13;
	public static final int STRING = 14;
	public static final int TIME = 15;
	public static final int TIMESTAMP = 16;
	public static final int UNICODE_STREAM = 17;

	public JdbcEntryInfo(String name, int type){
		super(name, type);
	}

	/**
	 * Matching ignores case; BOOLEAN, BYTE and BYTES have no branch, so like unknown text or null
	 * they yield -1, which JdbcLogStorageConfig turns into a configuration error. Example:
	 * "timestamp" gives 16.
	 */
	public static final int strToType(String value){

		if ("ASCII_STREAM".equalsIgnoreCase(value))
			return ASCII_STREAM;
		else if ("BIG_DECIMAL".equalsIgnoreCase(value))
			return BIG_DECIMAL;
		else if ("BINARY_STREAM".equalsIgnoreCase(value))
			return BINARY_STREAM;
		else if ("DATE".equalsIgnoreCase(value))
			return DATE;
		else if ("DOUBLE".equalsIgnoreCase(value))
			return DOUBLE;
		else if ("STRING".equalsIgnoreCase(value))
			return STRING;
		else if ("FLOAT".equalsIgnoreCase(value))
			return FLOAT;
		else if ("INT".equalsIgnoreCase(value))
			return INT;
		else if ("LONG".equalsIgnoreCase(value))
			return LONG;
		else if ("OBJECT".equalsIgnoreCase(value))
			return OBJECT;
		else if ("SHORT".equalsIgnoreCase(value))
			return SHORT;
		else if ("TIME".equalsIgnoreCase(value))
			return TIME;
		else if ("TIMESTAMP".equalsIgnoreCase(value))
			return TIMESTAMP;
		else if ("UNICODE_STREAM".equalsIgnoreCase(value))
			return UNICODE_STREAM;	
		else
			return -1;
	}
}
