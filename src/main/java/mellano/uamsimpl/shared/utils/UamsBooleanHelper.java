/*
 * Parses a named setting as a boolean from a fixed set of case-insensitive words, without
 * trimming, so " yes" is rejected.
 */
package mellano.uamsimpl.shared.utils;

import mellano.uams.UamsOperationException;

public class UamsBooleanHelper {
	
	private static final String[] trueStringValues = {"true", "yes", "y", "1", Boolean.TRUE.toString()};
	private static final String[] falseStringValues = {"false", "no", "n", "0", Boolean.FALSE.toString()};
	
	public static boolean parseBoolean(String name, String val) throws UamsOperationException{
		
		for(int i=0; i<trueStringValues.length; ++i){
			if(trueStringValues[i].equalsIgnoreCase(val)){
				return true;
			}
		}
		for(int i=0; i<falseStringValues.length; ++i){
			if(falseStringValues[i].equalsIgnoreCase(val)){
				return false;
			}
		}
		
		// Null or unrecognised input fails with a UamsOperationException carrying the setting
		// name, the value and the target type.
		String[] params = {name, val, "boolean"};
		throw new UamsOperationException( 1600042, params);
	} 
}
