package mellano.uamsimpl.shared.utils.text;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

/**
 * @product UAMS
 */
public class ObjectToStringHelper
{
	public static final String HEADER = "";
	public static final String TABBING = "";
	public static final String FOOTER = "\n";
	
	/**
	 * Make print friendly string for the specified object.<br>
	 * Supports Maps types with inner recursion<br>
	 * Uses default HEADER, TABBING and FOOTER <i>strings</i>
	 * for composing result string.
	 * 
	 * @param obj
	 * 		Object to create string representation
	 */
	static public String toString (Object obj)
	{
		// Uses an empty header and tabbing, and ends the result with a newline.
		return toString(obj, HEADER, TABBING, FOOTER);
	}
	
	/**
	 * Make print friendly string for the specified object.<br>
	 * Supports Maps types with inner recursion<br>
	 * 
	 * @param obj
	 * 		Object to create string representation
	 * @param header
	 * 		string value used as prefix
	 * @param tabbing
	 * 		string value used as tabbing
	 * @param footer
	 * 		string value used as postfix
	 */
	static public String toString (Object obj, String header, String tabbing, String footer)
	{
		StringBuffer sb = new StringBuffer(header);
		sb.append(objToString(obj, tabbing));
		sb.append(footer);
		return sb.toString();
	}
	
	/**
	 * 
	 * @param obj - object to format
	 * @param tabbing - tabbing for this object
	 * @return formatted string
	 */
	static private String objToString (Object obj, String tabbing)
	{
		if (obj == null)
		{
			// Null gives the tabbing followed by the text "null" rather than throwing.
			return tabbing+"null";
		}
		
		StringBuffer sb = new StringBuffer();
		if (obj instanceof Map)
		{
			Map.Entry entry;
			Iterator iter = ((Map)obj).entrySet().iterator();
			while (iter.hasNext())
			{
				entry = (Map.Entry)iter.next();
				// Each map entry goes on its own line, prefixed by tabbing and a tab. Keys and
				// values are formatted with empty tabbing, so a nested map's lines carry no extra
				// indent.
				sb.append(tabbing).append("\t").append(objToString(entry.getKey(), "")).append("=").append(objToString(entry.getValue(), "")).append("\n");
			}
			return sb.toString();
		}

		// Object[] is checked before the generic array case because primitive arrays are not
		// Object[]. Every element gets a trailing comma, e.g. {"a", null} gives "[a,null,]".
		if (obj instanceof Object[])
		{
			sb.append(tabbing);
			Object[] array = (Object[])obj;
			sb.append("[");
			for (int i=0; i<array.length; i++)
			{
				sb.append(objToString(array[i], tabbing)).append(",");
			}
			sb.append("]");
			return sb.toString();
		}
		
		if (obj.getClass().isArray())
		{
			sb.append(tabbing);
			sb.append("[");
			int length = Array.getLength(obj);
			
			int[] int_arr = new int[0];
			long[] long_arr = new long[0];
			short[] short_arr = new short[0];
			byte[] byte_arr = new byte[0];
			boolean[] boolean_arr = new boolean[0];
			char[] char_arr = new char[0];
			
			
			// For primitive component types isAssignableFrom matches only the same type, so each
			// branch picks exactly one primitive kind. float and double arrays match none of them
			// and reach obj.toString() below.
			if (obj.getClass().getComponentType().isAssignableFrom(int_arr.getClass().getComponentType()))
			{
				for (int i=0; i<length; i++)
				{
					sb.append(Array.getInt(obj, i)).append(",");
				}
				return sb.append("]").toString();
			}
			else if (obj.getClass().getComponentType().isAssignableFrom(long_arr.getClass().getComponentType()))
			{
				for (int i=0; i<length; i++)
				{
					sb.append(Array.getLong(obj, i)).append(",");
				}
				return sb.append("]").toString();
			}
			else if (obj.getClass().getComponentType().isAssignableFrom(boolean_arr.getClass().getComponentType()))
			{
				for (int i=0; i<length; i++)
				{
					sb.append(Array.getBoolean(obj, i)).append(",");
				}
				return sb.append("]").toString();
			}
			else if (obj.getClass().getComponentType().isAssignableFrom(char_arr.getClass().getComponentType()))
			{
				for (int i=0; i<length; i++)
				{
					sb.append(Array.getChar(obj, i)).append(",");
				}
				return sb.append("]").toString();
			}
			else if (obj.getClass().getComponentType().isAssignableFrom(short_arr.getClass().getComponentType()))
			{
				for (int i=0; i<length; i++)
				{
					sb.append(Array.getShort(obj, i)).append(",");
				}
				return sb.append("]").toString();
			}
			else if (obj.getClass().getComponentType().isAssignableFrom(byte_arr.getClass().getComponentType()))
			{
				for (int i=0; i<length; i++)
				{
					sb.append(Array.getByte(obj, i)).append(",");
				}
				return sb.append("]").toString();
			}
		}

		return tabbing+obj.toString();
	}
}
