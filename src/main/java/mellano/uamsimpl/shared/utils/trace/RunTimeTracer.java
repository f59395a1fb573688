/*
 * Writes trace lines to standard output, each prefixed with TRACE_HEADER. The TRACE overloads
 * print only when tracing was switched on at class load, while the forceTrace overloads always
 * print. Overloads taking a source object pass its runtime class name to the class-name form, and
 * the object forms call obj.toString(), so obj must not be null.
 */
package mellano.uamsimpl.shared.utils.trace;

public class RunTimeTracer {
  
  public static final String PN_RUN_TIME_TRACE = "mellano.uams.trace";
  public static final String TRACE_HEADER = ">>>UAMS>>> ";
  private static boolean TRACE_ON = false;
  
  static {
    // Read once when the class loads: only the exact value "true" turns tracing on, and a missing
    // property falls back to "false".
    TRACE_ON = "true".equals(System.getProperty(PN_RUN_TIME_TRACE, "false"));
  }
  
  public static void TRACE(Object source, String method, Object obj) {
    TRACE(source.getClass().getName(), method, obj);
  }
  public static void TRACE(String className, String method, Object obj) {
    if (TRACE_ON)
      System.out.println(TRACE_HEADER + className + "." + method + "()" + "\n" + obj.toString());
  }
  public static void TRACE(String msg) {
    if (TRACE_ON)
      System.out.println(TRACE_HEADER + msg);
  }
  public static void TRACE(Throwable e) {
    if (TRACE_ON) {
      System.out.println(TRACE_HEADER + "Thrown: " + "\n" + e.getMessage());
      e.printStackTrace();
    }
  }
  public static void forceTrace(Object source, String method, Object obj) {
    forceTrace(source.getClass().getName(), method, obj);
  }
  public static void forceTrace(String className, String method, Object obj) {
    System.out.println(TRACE_HEADER + className + "." + method + "()" + "\n" + obj.toString());
  }
  public static void forceTrace(String msg) {
    System.out.println(TRACE_HEADER + msg);  
  }
  public static void forceTrace(Throwable e) {
      System.out.println(TRACE_HEADER + "Thrown: " + "\n" + e.getMessage());
      e.printStackTrace();   
  }
}
