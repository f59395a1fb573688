/*
 * Reads epoch milliseconds from standard input and prints the matching date in the default time
 * zone; non-numeric input throws NumberFormatException.
 */
package mellano.uamsimpl.tools.general;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Date;

public class LongToDateHelper {

    public static void main(String[] args) throws Exception {
        System.out.println("Enter date in long format : ");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String temp=reader.readLine();
        long time=Long.parseLong(temp);
        Date date=new Date(time);
        System.out.println("The date is: "+date.toString());
    }

}
