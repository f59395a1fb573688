/*
 * Reads one dd/MM/yyyy date from standard input and prints its epoch milliseconds at midnight in
 * the default time zone.
 */
package mellano.uamsimpl.tools.general;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateToLongHelper {

    public static void main(String[] args) throws Exception {
        System.out.println("Enter date in format dd/MM/yyyy :");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String temp=reader.readLine();
        SimpleDateFormat format=new SimpleDateFormat("dd/MM/yyyy");
        // Parsing is lenient, so 32/01/2020 rolls over to 1 February; non-matching text throws
        // ParseException.
        Date date=format.parse(temp);
        System.out.println("Long representation is: "+date.getTime());
    }
}
