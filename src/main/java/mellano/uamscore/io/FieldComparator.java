/*
 * Orders reflected Field objects by name, ignoring case, so field arrays sort the same way every
 * time.
 */
package mellano.uamscore.io;

import java.lang.reflect.Field;
import java.util.Comparator;

public class FieldComparator implements Comparator
{
    public int compare(Object o1, Object o2){
        String first = ((Field) o1).getName().toLowerCase();
        String second = ((Field) o2).getName().toLowerCase();
        return first.compareTo(second);
    }
}
