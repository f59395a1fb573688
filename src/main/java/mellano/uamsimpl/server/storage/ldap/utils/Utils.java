/*
 * Reads name=value command-line arguments as strings, ints, longs or booleans and echoes each
 * chosen value. The typed readers call getParameterString with a null default, so a missing
 * argument returns null, the following trim or equalsIgnoreCase throws, and the empty catch keeps
 * the caller's default.
 */
package mellano.uamsimpl.server.storage.ldap.utils;

public class Utils
{
  public static String getParameterString(String[] args, String paramName, String defValue)
  {
    String ret = defValue;
    if(args.length > 0)
    {
      for (int i = 0; i < args.length; i ++)
        if (args[i].startsWith(paramName + "="))
        {
          try
          {
            ret = args[i].substring(paramName.length() + 1).trim();
            break;
          }
          catch(Exception e)
          {
            System.out.println("Value of \"" + paramName + "\" is set to " + defValue);
          }
        }
    }
    // Printing is skipped for a null default so calls from the typed readers do not echo twice.
    if(defValue != null)
      System.out.println(paramName + " = " + ret);

    return ret;
  }

  public static int getParameterInt(String[] args, String paramName, int defValue)
  {
    int ret = defValue;
    try
    {
      ret = Integer.parseInt(getParameterString(args, paramName, null).trim());
    }
    catch(Exception e)
    {
    }
    System.out.println(paramName + " = " + ret);
    return ret;
  }

  public static long getParameterLong(String[] args, String paramName, long defValue)
  {
    long ret = defValue;
    try
    {
      ret = Long.parseLong(getParameterString(args, paramName, null).trim());
    }
    catch(Exception e)
    {
    }
    System.out.println(paramName + " = " + ret);
    return ret;
  }

  public static boolean getParameterBoolean(String[] args, String paramName, boolean defValue)
  {
    boolean ret = defValue;
    try
    {
      String tmp = getParameterString(args, paramName, null);
      // Any present value other than true, in any letter case, yields false even when the default
      // is true.
      ret = (tmp.equalsIgnoreCase("true"));
    }
    catch(Exception e)
    {
    }
    System.out.println(paramName + " = " + ret);
    return ret;
  }
}
