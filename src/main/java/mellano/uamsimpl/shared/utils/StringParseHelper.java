/*
 * Static helpers that turn configuration strings into booleans, numbers and arrays, reporting
 * unparseable input as UamsIllegalArgumentException. The array forms split with StringTokenizer,
 * trim each token and parse it with the matching single-value method.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsIllegalArgumentException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class StringParseHelper
{
    public static final String[] trueStringValues =
    { "true", "yes", "y", "1", Boolean.TRUE.toString() };
    public static final String[] falseStringValues =
    { "false", "no", "n", "0", Boolean.FALSE.toString() };

    /**
     * Matching is case-insensitive on the trimmed input and checks the true words first: " Yes "
     * gives true, "N" gives false, and "2" throws.
     */
    public static boolean parseBoolean(String val) throws UamsIllegalArgumentException
    {
        boolean retVal = false;
        for(int i=0; i<trueStringValues.length; ++i)
        {
            if(trueStringValues[i].equalsIgnoreCase(val.trim()))
            {
                retVal = true;
                return retVal;
            }
        }
        for(int i=0; i<falseStringValues.length; ++i)
        {
            if(falseStringValues[i].equalsIgnoreCase(val.trim()))
            {
                retVal = false;
                return retVal;
            }
        }
        throw new UamsIllegalArgumentException(val + " cannot be parsed to boolean value");
    }
    
    /**
     * No trimming here: " 5" fails with the wrapped exception, though the array methods trim
     * tokens before calling this.
     */
    public static int parseInt(String val) throws UamsIllegalArgumentException
    {
        int retVal = 0;
        try
        {
            retVal = Integer.parseInt(val);
        }
        catch(NumberFormatException e)
        {
            throw new UamsIllegalArgumentException(val + " cannot be parsed to int value");
        }
        return retVal;
    }
    
    public static long parseLong(String val) throws UamsIllegalArgumentException
    {
        long retVal = 0;
        try
        {
            retVal = Long.parseLong(val);
        }
        catch(NumberFormatException e)
        {
            throw new UamsIllegalArgumentException(val + " cannot be parsed to long value");
        }
        return retVal;
    }
    
    /**
     * Accepts whatever Float.parseFloat does, such as "1e3" giving 1000.0; only
     * NumberFormatException is rewrapped.
     */
    public static float parseFloat(String val) throws UamsIllegalArgumentException
    {
        float retVal = 0;
        try
        {
            retVal = Float.parseFloat(val);
        }
        catch(NumberFormatException e)
        {
            throw new UamsIllegalArgumentException(val + " cannot be parsed to float value");
        }
        return retVal;
    }

    /**
     * Every character of delim is a separator and runs of separators yield no empty tokens, so "a,
     * b,,c" with "," gives [a, b, c]. A token of only spaces becomes an empty string, and empty
     * input gives an empty array.
     */
    public static String[] parseStringArray(String val, String delim)
    {
        StringTokenizer st = new StringTokenizer(val, delim);
        ArrayList<String> vec = new ArrayList<String>();
        String[] array;
        while(st.hasMoreTokens())
        {
            vec.add(st.nextToken().trim());
        }
        array = new String[vec.size()];
        Iterator<String> iter = vec.iterator();
        int i=0;
        while(iter.hasNext())
        {
            array[i] = iter.next();
            ++i;
        }
        return array;
    }
    
    /**
     * "1, 2" with "," gives [1, 2] because tokens are trimmed first; one bad token throws and no
     * array is returned.
     */
    public static int[] parseIntArray(String val, String delim) throws UamsIllegalArgumentException
    {
        StringTokenizer st = new StringTokenizer(val, delim);
        ArrayList<String> vec = new ArrayList<String>();
        int[] array;
        while(st.hasMoreTokens())
        {
            vec.add(st.nextToken().trim());
        }
        array = new int[vec.size()];
        Iterator<String> iter = vec.iterator();
        int i=0;
        while(iter.hasNext())
        {
            array[i] = parseInt(iter.next());
            ++i;
        }
        return array;
    }
    
    /**
     * Same splitting as parseIntArray, with each token read by parseFloat.
     */
    public static float[] parseFloatArray(String val, String delim) throws UamsIllegalArgumentException
    {
        StringTokenizer st = new StringTokenizer(val, delim);
        ArrayList<String> vec = new ArrayList<String>();
        float[] array;
        while(st.hasMoreTokens())
        {
            vec.add(st.nextToken().trim());
        }
        array = new float[vec.size()];
        Iterator<String> iter = vec.iterator();
        int i=0;
        while(iter.hasNext())
        {
            array[i] = parseFloat(iter.next());
            ++i;
        }
        return array;
    }
    
    /**
     * Tokens go through parseBoolean, so "yes,0,TRUE" gives [true, false, true].
     */
    public static boolean[] parseBooleanArray(String val, String delim) throws UamsIllegalArgumentException
    {
        StringTokenizer st = new StringTokenizer(val, delim);
        ArrayList<String> vec = new ArrayList<String>();
        boolean[] array;
        while(st.hasMoreTokens())
        {
            vec.add(st.nextToken().trim());
        }
        array = new boolean[vec.size()];
        Iterator<String> iter = vec.iterator();
        int i=0;
        while(iter.hasNext())
        {
            array[i] = parseBoolean(iter.next());
            ++i;
        }
        return array;
    }

    /**
     * Null comes back as null instead of failing.
     */
    public static String safeTrim(String val)
    {
        return val == null ? val : val.trim();
    }
}
