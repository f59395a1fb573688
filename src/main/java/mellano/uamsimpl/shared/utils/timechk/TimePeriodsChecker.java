/*
 * Decides whether a day and clock time fall inside any period of a ';'-separated list of
 * TimePeriod texts, such as "(2,4-5)2:00-3:00;(*)21:00-23:59". Each distinct period text is parsed
 * once and cached in a table shared by all later calls on the same instance. Checking stops at the
 * first period that matches.
 */
package mellano.uamsimpl.shared.utils.timechk;

import mellano.uams.UamsIllegalArgumentException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class TimePeriodsChecker
{

   /**
    * Keyed by the exact period text, so "(1)8:00-9:00" and "(1)08:00-09:00" are cached as two
    * entries.
    */
   protected Hashtable times = new Hashtable();
	
   public TimePeriodsChecker()
   {
   }

   public boolean isAllowed(String timePeriods, int day, int hour, int minute)
      throws UamsTimeRestrictionFormatException,
	 UamsIllegalArgumentException
   {
      boolean allowed = false;
      StringTokenizer strTok = new StringTokenizer(timePeriods, ";");
      String tempStr = null;

      while(strTok.hasMoreTokens())
      {
	 tempStr = strTok.nextToken();
	 TimePeriod tre = (TimePeriod)(this.times.get(tempStr));
	 if (tre != null)
	 {
	    if (tre.apply(day, hour, minute))
	    {
	       allowed = true;
	       break;
	    }
	 }
	 else
	 {
	    // If parsing throws, nothing is stored, so the same bad text is parsed and rejected again
	    // on every call that reaches it.
	    TimePeriod tp = new TimePeriod(tempStr);
	    this.times.put(tempStr, tp);
	    if (tp.apply(day, hour, minute))
	    {
	       allowed = true;
	       break;
	    }
	 }
      }

      return allowed;
   }

   public String toString()
   {
      String s = "";
      // Entries come out in Hashtable enumeration order, not in insertion order.
      for (Enumeration e = this.times.elements();e.hasMoreElements();)
      {
	 s += e.nextElement();
	 s += "\n";
      }

      return s;
   }

   public static void main (String[] args) throws Exception
   {
      System.out.println("Hello, world!");
      int d = 5, h=21,m=15;
      String[] strs = new String[]{
	 "(2,4-5)2:00-3:00;(*)21:00-23:59;(4)0:00-7:00",
	 "(*)17:00-18:00;(*)21:00-23:59;(4)0:00-7:00",
	 "(*)21:00-23:59;(2,4-5)2:00-3:00;(4)0:00-7:00",
	 "(2-6)12:20-15:15;(2,4-5)2:00-3:00;(*)21:00-23:59",
   };
   String data=null;

   BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
   TimePeriodsChecker t = new TimePeriodsChecker();
   // Checks each input line against day 5 at 21:15 until end of input or a line reading "end".
   while ((data = br.readLine()) != null && ! data.equals("end"))
   {      
	 try
	 {
	    System.out.println("res:: "+
	       t.isAllowed(data,5, 21,15)
	    );
	 }
	 catch (Exception e)
	 {
	    System.out.println("failed: "+e);
	 }      
   }

   System.out.println("----- Allowed Vector: -------");
   System.out.println(t.toString());
}
}
