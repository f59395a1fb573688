/*
 * Holds the sum connection settings as static state. init stores a property map and a Jolt access
 * service, and every property getter reads that map, so init must run before any lookup. terminate
 * drops both references. The typed getters build on getString, turning strings into int, boolean
 * or comma-separated arrays, and fall back to the caller's default when a key is absent.
 */
package mellano.uamsx.sum.utils;

import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsx.external.OperationException;
import mellano.uamsx.external.cred.CredentialsCallback;

import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  holds the connect information for sum
 */
public class SumConfig
{
  public static String PN_LOGIN_WRITE_SUM_LOG = "write.sum.log";
  public static boolean DEFAULT_LOGIN_WRITE_SUM_LOG = false;
  /**
   * Values are read as Strings, so a non-String value makes the casting getters throw
   * ClassCastException.
   */
  protected static Map m_properties;
  protected static JoltAccessService m_joltAccess;
  protected static CredentialsCallback m_passwordCallback;

  public static void init(Map properties, JoltAccessService joltAccess) {
    m_properties = properties;
    m_joltAccess = joltAccess;
  }

  /**
   * Only the properties and the Jolt service are cleared; the password callback keeps its value
   * until setPasswordCallback replaces it.
   */
  public static void terminate() throws OperationException {
    m_properties = null;
    m_joltAccess = null;
  }

  public static int getOperatorId() {
    return getInt("operatorid", 8267);
  }

  public static String getPrefix() {
    return getString("fieldprefix", "");
  }

  /**
   * Parses transactionMode as a byte, so a non-numeric value or one outside -128..127 throws
   * NumberFormatException. When the key is absent, the fixed literal default is parsed instead.
   */
  public static byte getTransactionMode() {
    if (m_properties.get("transactionMode") != null) {
        return Byte.parseByte((String)m_properties.get("transactionMode"));
    }
    else {
        return Byte.parseByte("79");
    }
  }

  public static JoltAccessService getJoltAccess() {
    return m_joltAccess;
  }

  public static Object getProperty(String key) {
    return m_properties.get(key);
  }

  public static String getString(String key, String defaultValue) {
    String res;
    if (m_properties.get(key) != null) {
        res = (String) m_properties.get(key);
    }
    else
       res = defaultValue;
    return res;
  }

  public static String[] getStringArray(String key, String[] defaultValue) {
    Object res = m_properties.get(key);
    if (res == null) {
        return defaultValue;
    }
    // StringTokenizer drops empty fields between adjacent commas, but a field of only spaces
    // survives as an empty string after trim; for example "a,,b, ,c" yields a, b, "", c.
    StringTokenizer st = new StringTokenizer((String)res, ",");
    Vector vec = new Vector();
    while (st.hasMoreTokens()) {
        vec.add(st.nextToken().trim());
    }
    String[] array = new String[vec.size()];
    for (int i = 0; i < array.length; i++) {
        array[i] = (String) vec.elementAt(i);
    }
    return array;
  }

  public static final String[] trueStringValues = {"true", "yes", "y", "1", Boolean.TRUE.toString()};
  public static final String[] falseStringValues = {"false", "no", "n", "0", Boolean.FALSE.toString()};

  public static boolean getBoolean(String key, boolean defaultValue) {
    String val = getString(key, null);
    return val != null ? parseBoolean(val, defaultValue) : defaultValue;
  }

  /**
   * Unlike getActivities, a present but non-numeric value is not caught here, and Integer.parseInt
   * throws NumberFormatException.
   */
  public static int getInt(String key, int defaultValue) {
    String temp = getString(key, null);
    if (temp == null) {
        return defaultValue;
    }
    else {
        return Integer.parseInt(temp);
    }
  }

  /**
   * Matching ignores case, so "YES" or "N" are recognised; a value in neither list, such as
   * "maybe", yields the caller's default.
   */
  private static boolean parseBoolean(String value, boolean defaultValue) {
    for (int i = 0; i < trueStringValues.length; i++) {
        if (trueStringValues[i].equalsIgnoreCase(value)) return true;
    }
    for (int i = 0; i < falseStringValues.length; i++) {
        if (falseStringValues[i].equalsIgnoreCase(value)) return false;
    }
    return defaultValue;
  }

  public static long getActivities() {
    // Starts at 1, so a missing key and an unparseable value (caught below) both leave the result
    // at 1.
    long activities = 1;
    String temp = (String) m_properties.get("callback.activities");
    if (temp != null) {
        try {
            activities = Long.parseLong(temp);
        }
        catch (NumberFormatException e) {
        }
    }
    return activities;
  }

  public static boolean writeSumLog() {
    return getBoolean(PN_LOGIN_WRITE_SUM_LOG, DEFAULT_LOGIN_WRITE_SUM_LOG);
  }

  public static CredentialsCallback getPasswordCallback() {
    return m_passwordCallback;
  }

  public static void setPasswordCallback(CredentialsCallback callback) {
    m_passwordCallback = callback;
  }

}
