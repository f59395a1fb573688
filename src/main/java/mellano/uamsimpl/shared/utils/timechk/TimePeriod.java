/*
 * Holds a recurring weekly time window: a set of weekdays 1 to 7 kept as bits of one byte, plus an
 * inclusive from-till clock range. A period is built either from a day array and four clock
 * numbers or from text of the form "(days)H:M-H:M". Both paths validate hours and minutes through
 * the setters. apply tests whether a given day and time fall inside the window, and encodeToString
 * writes the text form back.
 */
package mellano.uamsimpl.shared.utils.timechk;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

public class TimePeriod implements UamsSerializable, Serializable
{
   static final long serialVersionUID = 8436300035104193250L;

   /**
    * Index d-1 holds the bit for day d, so day 1 is 0x01 and day 7 is 0x40.
    */
   protected static byte dayMasks[] = new byte[]{0x01, 0x02, 0x04,
						 0x08, 0x10, 0x20, 0x40};

   /**
    * A mask of 0 matches no day, so apply returns false for every input.
    */
   protected byte dayOfWeek = 0;
   protected int fromHour = 0, fromMinute = 0;
   protected int tillHour = 0, tillMinute = 0;
	
   public static final String STRING_ENCODED_DELIMITER = ";";

   public TimePeriod()
   {
   }
	
   public TimePeriod(int day, int fromH, int fromM, int tillH, int tillM)
      throws UamsIllegalArgumentException
   {
      this(new int[]{day}, fromH, fromM, tillH, tillM);
   }

   /**
    * The setters run in this order because setTillMinute reads tillHour to reject 24:MM with MM
    * other than 0, and the equal-hour check needs fromMinute already stored; 8:00-8:00 and
    * 9:30-9:10 both throw.
    */
   public TimePeriod(int[] days, int fromH, int fromM, int tillH, int tillM)
      throws UamsIllegalArgumentException
   {
      setDaysOfWeek(days);
	 
      setFromHour(fromH); setFromMinute(fromM);
      if (tillH < fromHour)
      {
	 throw new UamsIllegalArgumentException("tillHour is less "+
						"than fromHour value: " +
						fromHour + " :: " + tillH);
      }
      setTillHour(tillH);
      if (tillHour == fromHour && fromMinute >= tillM)
      {
	 throw new UamsIllegalArgumentException("invalid period definition: " +
						fromHour + ":" + fromMinute +
						"-" + tillHour + ":" + tillM);
      }

      setTillMinute(tillM);
   }
	
   /**
    * Parses text such as "(1-3,5)08:00-20:20": the part inside the parentheses goes to parseDay
    * and the rest to parseTime, then the same order of setter checks as the array constructor
    * follows.
    */
   public TimePeriod(String text)	throws UamsTimeRestrictionFormatException, UamsIllegalArgumentException
   {
      int firstDel = text.indexOf("(");
      int sndDel = text.indexOf(")");
      byte dow;
      int[] time;
      
      if ( firstDel == -1 || sndDel == -1 || sndDel < firstDel)
          throw new UamsTimeRestrictionFormatException
             ("day format of " + text + " is incorrect. usage: <(day)>H:M-H:M");

      String day = text.substring(text.indexOf("(") + 1,text.indexOf(")"));
      dow = parseDay(day);
      String myTime = text.substring(sndDel + 1, text.length());

      time = parseTime(myTime);
      // The mask from parseDay is stored directly, so "(*)" gives all seven bits without a per-day
      // check.
      this.dayOfWeek = dow;      
      setFromHour(time[0]); setFromMinute(time[1]);
      if (time[2] < fromHour)
      {
	 throw new UamsIllegalArgumentException("tillHour is less "+
						"than fromHour value: " + 
						fromHour + " :: " + time[2]);
      }
      setTillHour(time[2]);
      if (tillHour == fromHour && fromMinute >= time[3])
      {
	 throw new UamsIllegalArgumentException("invalid period definition: " +
						fromHour + ":" + fromMinute +
						"-" + tillHour + ":" + time[3]);
      }

      setTillMinute(time[3]);
   }

   /**
    * Returns the set days in ascending order; a mask of 23 (bits 0, 1, 2 and 4) gives [1, 2, 3,
    * 5].
    */
   public int[] getDaysOfWeek()
   {
      int[] days = new int[7];
      int count = 0;
      for (int i = 0; i < 8; i++)
      {
	 if ((dayOfWeek & (1 << i)) != 0)
	 {
	    days[count++] = (i + 1);
	 }
      }

      int[] res = new int[count];
      System.arraycopy(days, 0, res, 0, count);   
      return res;
   }

   public void setDayOfWeek(int day) throws UamsIllegalArgumentException
   {
      if (day < 1 || day > 7)
      {
	 throw new UamsIllegalArgumentException("invalid day: " +
						day);
      }

      // Replaces the whole mask with one day, while setDaysOfWeek ORs into the mask already held.
      this.dayOfWeek = dayMasks[day - 1];
   }


   public void setDaysOfWeek(int[] days) 
      throws UamsIllegalArgumentException
   {
      int len = 0;
      if (days == null || (len = days.length) == 0)
	 throw new UamsIllegalArgumentException("none days defined");
      for (int i = 0; i < len; i++)
      {
	 int day = days[i];
	 if (day < 1 || day > 7)
	 {
	    throw new UamsIllegalArgumentException("invalid day: " +
						   day);
	 }
	 
	 // Duplicates in the array are harmless, since OR-ing the same bit twice changes nothing.
	 dayOfWeek |= dayMasks[day - 1];
      }
   }

   public int getFromHour()
   {
      return this.fromHour;
   }

   public void setFromHour(int fromHour)
      throws UamsIllegalArgumentException
   {
      if (fromHour < 0 || fromHour > 23)
	 throw new UamsIllegalArgumentException("invalid fromHour value: " +
						fromHour);

      this.fromHour = fromHour;
   }

   public int getFromMinute()
   {
      return this.fromMinute;
   }

   public void setFromMinute(int fromMinute)
      throws UamsIllegalArgumentException
   {
      if (fromMinute < 0 || fromMinute > 59)
	 throw new UamsIllegalArgumentException("invalid fromMinute value: " +
						fromMinute);
      this.fromMinute = fromMinute;
   }

   public int getTillHour()
   {
      return this.tillHour;
   }

   public void setTillHour(int tillHour)
      throws UamsIllegalArgumentException
   {
      if (tillHour < 0 || tillHour > 25)
	 throw new UamsIllegalArgumentException("invalid tillHour value: " +
						tillHour);
      this.tillHour = tillHour;
   }

   public int getTillMinute()
   {
      return this.tillMinute;
   }


   public void setTillMinute(int tillMinute)
      throws UamsIllegalArgumentException
   {
      if (tillMinute < 0 || tillMinute > 59)
	 throw new UamsIllegalArgumentException("invalid tillMinute value: " +
						tillMinute);

      // 24:00 is the only accepted till time with hour 24 and stands for the end of the day; this
      // check depends on tillHour having been set first.
      if (this.tillHour == 24 && tillMinute != 0)
      {
	 throw new UamsIllegalArgumentException("invalid till time value: " +
						tillHour + ":" + tillMinute);
      }
      this.tillMinute = tillMinute;
   }

   /**
    * Reads a comma list of single digits and ranges; for "1-3,5" the digit 1 and the range loop
    * set the bits for days 1, 2 and 3, then 5 is added, giving 23.
    */
   protected byte parseDay(String myDay)
	throws UamsTimeRestrictionFormatException
   {
       int i = 0, value1;
       int value2 = -1;
       byte dow = 0;
       // The appended '.' is a sentinel, so reading the character after the last digit stays in
       // range and ends the loop.
       String day = myDay + ".";
       char ch = day.charAt(i++);           
       
       while (i < day.length())
       {
           if(ch == '*')
           {
               // '*' means every day and returns 127 (bits 0 to 6), ignoring anything after it.
               return dow = 127;
           }
           
           // getNumericValue returns -1 for non-digit characters; letters map to 10 or more and
           // are caught by the range check below.
           if ((value1 = Character.getNumericValue(ch)) == -1)
               throw new UamsTimeRestrictionFormatException(value1 + " is not a numeric value");
           if (value1 > 7 || value1 < 1)
               throw new UamsTimeRestrictionFormatException(value1 + " is not a legal day");

           dow |= (1 << (value1-1));
	 
           ch = day.charAt(i++);
           if (ch == '-')
           {
               ch = day.charAt(i++);
               if ((value2 = Character.getNumericValue(ch)) == -1)
                   throw new UamsTimeRestrictionFormatException(value2 + " is " +
										" not a numeric value");
               if (value2 <= 7 && value2 >= 1)
               {
                   // dayOfWeek
                   for (int j = value1 + 1; j <= value2; j++)
                   {
                       dow |= (1 << (j - 1));
                   }
                   ch = day.charAt(i++);
               }
           }

           if (ch == ',')
           {
               ch = day.charAt(i++);
           }
       }
 
       return dow;
   }

	
   /**
    * Splits "H:M-H:M" on the first ':', the '-', the next ':' and the sentinel '.', returning
    * {fromHour, fromMinute, tillHour, tillMinute}; "08:00-20:20" gives {8, 0, 20, 20}.
    */
   protected int[] parseTime(String myTime)
	throws UamsTimeRestrictionFormatException
   {
       int delim, sdDelim;
       int[] parsedTime = new int[4];
       int i = 0;
       String strHour, strMin;
       String time = myTime + ".";

       delim = time.indexOf(":");
       if (delim == -1)
           throw new UamsTimeRestrictionFormatException
               ("Bad hour format. usage:<H:M-H:M>");

       strHour = time.substring(0, delim);
       parsedTime[i++] = parseHour(strHour);
	
       sdDelim = time.indexOf("-");
       if (sdDelim == -1)
           throw new UamsTimeRestrictionFormatException
               ("Bad hour format. usage:<H:M-H:M>");

       strMin = time.substring(delim + 1, sdDelim);
       parsedTime[i++] = parseMin(strMin);

       delim = time.indexOf(":", sdDelim + 1);
       if (delim == -1)
           throw new UamsTimeRestrictionFormatException
               ("Bad hour format. usage:<H:M-H:M>");

       strHour = time.substring(sdDelim + 1, delim);
       parsedTime[i++] = parseHour(strHour);

       sdDelim = time.indexOf(".", delim);
       strMin = time.substring(delim+1, sdDelim);
       parsedTime[i++] = parseMin(strMin);
       return parsedTime;
   }
	
   protected int parseHour(String strHour)
	throws UamsTimeRestrictionFormatException
   {
      // A non-numeric part makes new Integer throw NumberFormatException, which is unchecked and
      // passes through instead of the declared format exception.
      int hour =  new Integer(strHour).intValue();
      if (hour < 0 || hour > 24)
	 throw new UamsTimeRestrictionFormatException
	    ("The hour "+strHour+" is incorrect");
      return hour; 
   }

   protected int parseMin(String strMin)
	throws UamsTimeRestrictionFormatException
   {
      int min =  new Integer(strMin).intValue();
      if (min < 0 || min > 60)
	 throw new UamsTimeRestrictionFormatException
	    ("The minute "+strMin+" is incorrect");
      return min;
   }
   
   /**
    * Both ends are inclusive: with 8:00-20:20, a check at 20:20 returns true and one at 20:21
    * returns false. A day outside 1 to 7 maps to mask 0 and never matches.
    */
   protected boolean apply(int day, int hour, int minute)
   {
      byte dow = ( day > 0 && day < 8 )? dayMasks[day - 1] : 0;
      if ( (dow & dayOfWeek) != 0 )
      {
	 if (compare(hour, minute, fromHour, fromMinute) >= 0 &&
	     compare(hour, minute, tillHour, tillMinute) <= 0)
	 {
	    return true;
	 }
      }
      return false;
   }

   /**
    * returns
    * 0 - hour1 == hour2 && minute1 == minute2
    * 1 - hour1 >  hour2 || (hour1 == hour2 && minute1 > minute2)
    * -1 - hour1 < hour2 || (hour1 == hour2 && minute1 < minute2)
    */
   static final int compare(int hour1, int minute1,
			    int hour2, int minute2)
   {
      if (hour1 > hour2)
	 return 1;
      else if (hour1 < hour2)
	 return -1;
      else if (minute1 > minute2)
	 return 1;
      else if (minute1 < minute2)
	 return -1;
      return 0;
   }

	public String toString ()
	{
		return encodeToString();
	}
	
	/**
	 * Minutes are not zero-padded, so "(1-3,5)08:00-20:20" encodes as "(1,2,3,5)8:0-20:20", which
	 * the text constructor reads back to the same values.
	 */
	public String encodeToString()
	{
		StringBuffer sb = new StringBuffer("(");
		int[] days = getDaysOfWeek();
		int len = days == null ? 0 : days.length;
		boolean isfst = true;
		for (int k = 0; k < len; k++)
		{
			if (isfst) {isfst = false;}
			else {sb.append(',');}
			sb.append(days[k]);
		}
		sb.append(")").
		append(fromHour).append(':').append(fromMinute).append('-').
		append(tillHour).append(':').append(tillMinute);
		return sb.toString();
	}
	
	/**
	 * Builds the same period from text and from an array, plus an all-days one, and prints their
	 * encoded forms.
	 */
	public static void main(String[] args) throws Exception 
	{
		 TimePeriod tp = new TimePeriod("(1-3,5)08:00-20:20");
		 System.out.println("TP: "+ tp);
		 
		 TimePeriod tp2 = new TimePeriod(new int[] {1,2,3,5},8,00,20,20);
		 System.out.println("TP2: "+ tp2);
		 
		 TimePeriod tp3 = new TimePeriod("(*)08:00-20:20");
		 System.out.println("TP3: "+ tp3);

		 
		 System.exit(0);
	}
}
