/*
 * Formats a throwable into one framed block with an optional title, the failing thread's name and
 * the given class, then prints it to standard output.
 */
package mellano.uamsimpl.server.standalone;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorLog
{
  public static void logException(Throwable thrown, Class clazz){
    logException(null, thrown, Thread.currentThread(), clazz);
  }//logException

  public static void logException(String title, Throwable thrown, Class clazz){
    logException(title, thrown, Thread.currentThread(), clazz);
  }//logException

  /**
   * The shorter overloads pass the current thread, and a null thread also falls back to it, so
   * only thrown and clazz must be non-null.
   */
  public static void logException(String title, Throwable thrown, Thread throing, Class clazz){
    //just in case
    if (throing == null){
      throing = Thread.currentThread();
    }//if

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);

    pw.println("---------------------------");

    if (title != null){
      pw.println(title + ":");
    }//if

    pw.print(throing.getName());
    pw.println(" failed ");
    pw.print("in class ");
    pw.println(clazz.getName());
    thrown.printStackTrace(pw);
    pw.println(".. continuing..");
    pw.println("---------------------------");
    pw.flush();

    //use consol for this time
    System.out.println(sw.toString());
  }//logException

}//ErrorLog
