/*
 * Turns UamsProperties into a flat "key=value;" string and parses such a string back into
 * UamsProperties, for example "a=1;b=2;" both ways. Keys and values are trimmed on the way out.
 * Parsing rejects any pair whose key is empty or that holds more than one '=', so a value
 * containing ';' or '=' does not survive the round trip.
 */
package mellano.uamsimpl.shared.utils.text;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsProperties;

import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * @product UAMS
 */
public class PropertiesFormatter
{
    public static final String DELIMITER = ";";
    public static final String EQUAL = "=";
    
    /**
     * Formats the properties as a sequence of <code>key=value;</code> pairs.
     * @param props
     * @return String representation of the properties
     * @throws UamsOperationException
     */
	public static String formatProperties (UamsProperties props) throws UamsOperationException
    {
		StringBuffer out = new StringBuffer();
		
		Iterator iter = props.entrySet().iterator();
		while (iter.hasNext())
		{
			Map.Entry entry = (Map.Entry)iter.next();
			
			out.append(entry.getKey().toString().trim());
			out.append(EQUAL);
			out.append(entry.getValue().toString().trim());
			out.append(DELIMITER);
		}
		
        return out.toString();
    }
	
	/**
	 * @param formatted
	 * @return UamsProperties
	 * @throws UamsOperationException	-- when input string is not in correct format
	 */
    public static UamsProperties unformatProperties (String formatted) throws UamsOperationException
    {
    	UamsProperties props = new UamsProperties();
    	
    	// StringTokenizer skips empty tokens, so ";;" or a trailing ';' adds nothing, and an empty
    	// input yields empty properties.
    	StringTokenizer st = new StringTokenizer(formatted, DELIMITER, false);
    	String temp;
    	int eqIndex;
    	String key;
    	String value;
    	
    	while (st.hasMoreTokens())
    	{
    		temp = st.nextToken();
    		
    		eqIndex = temp.indexOf(EQUAL);
    		// eqIndex < 1 catches both a missing '=' (index -1) and an empty key ("=x" gives index
    		// 0).
    		if ((eqIndex < 1)||(eqIndex>formatted.length()-1))
    		{
    			throw new UamsOperationException(1700001);
    		}
    		
    		if (temp.indexOf(EQUAL, eqIndex+1)>0)
    		{
    			throw new UamsOperationException(1700001);
    		}
    		
    		key = temp.substring(0, eqIndex);
    		// A pair such as "a=" is accepted and stored with an empty value.
    		value = temp.substring(eqIndex+1, temp.length());
    		
    		props.put(key, value);
    	}
    	
        return props;
    }
}
