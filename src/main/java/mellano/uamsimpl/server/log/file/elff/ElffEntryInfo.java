/*
 * Describes one column of an ELFF log record as a name plus one of nine integer type codes.
 * ElffFileWriter switches on the code to encode each value, and ElffLogStorageConfig gets the code
 * by parsing configured type names.
 */
package mellano.uamsimpl.server.log.file.elff;

import mellano.uamsimpl.server.log.LogRecordFieldInfo;

public class ElffEntryInfo extends LogRecordFieldInfo
{
    public static final int INTEGER  = 1;
    public static final int FIXED    = 2;
    public static final int URI      = 3;
    public static final int DATE     = 4;
    public static final int TIME     = 5;
    public static final int STRING   = 6;
    public static final int TEXT     = 7;
    public static final int NAME     = 8;
    public static final int ADDRESS  = 9;


    public ElffEntryInfo(String n, int t)
    {
        super(n,t);
    }

    /**
     * Matches the name case-insensitively, so "integer" and "Integer" both give 1. Any other text,
     * including null, gives -1, which callers treat as an unknown type.
     */
    public static final int strToType(String s)
    {
        if ("INTEGER".equalsIgnoreCase(s))
            return INTEGER;
        else if ("FIXED".equalsIgnoreCase(s))
            return FIXED;
        else if ("URI".equalsIgnoreCase(s))
            return URI;
        else if ("DATE".equalsIgnoreCase(s))
            return DATE;
        else if ("TIME".equalsIgnoreCase(s))
            return TIME;
        else if ("STRING".equalsIgnoreCase(s))
            return STRING;
        else if ("TEXT".equalsIgnoreCase(s))
            return TEXT;
        else if ("NAME".equalsIgnoreCase(s))
            return NAME;
        else if ("ADDRESS".equalsIgnoreCase(s))
            return ADDRESS;
        else
            return -1;
    }

}
