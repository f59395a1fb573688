/*
 * Static lookups on a possibly null UamsProperties map that return the stored string, an int or a
 * boolean, falling back to a caller-given default.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsProperties;

public class UamsPropertiesHelper {

    public static final String[] trueStringValues = new String[] {
            "true", "yes", "y", "1", Boolean.TRUE.toString()
    };

    public static String getProperty(UamsProperties props, String key, String defaultValue) {
        String val = null;
        // A null map returns null here, not defaultValue, unlike the int and boolean variants.
        if (props == null)
            return null;

        val = (String)props.get(key);
        if (val == null)
            return defaultValue;
        else return val;
    }

    public static int getPropertyInt(UamsProperties props, String key, int defaultValue) {
        String val = null;
        if (props == null)
            return defaultValue;

        // Values are not trimmed, so ' 5' or any non-number makes Integer.parseInt throw
        // NumberFormatException to the caller.
        val = (String)props.get(key);
        if (val == null)
            return defaultValue;
        else return Integer.parseInt(val);
    }

    public static boolean getPropertyBoolean(UamsProperties props, String key,
            boolean defaultValue) {
        String val = null;
        if (props == null)
            return defaultValue;

        val = (String)props.get(key);
        if (val == null)
            return defaultValue;

        // Returns true only for a case-insensitive match in trueStringValues, e.g. 'YES' or 'Y',
        // and false for anything else, including 'on'.
        for (int i = 0; i < trueStringValues.length; i++)
            if (trueStringValues[i].equalsIgnoreCase(val))
                return true;

        return false;
    }
}
