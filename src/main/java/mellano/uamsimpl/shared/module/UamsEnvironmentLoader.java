/*
 * Service interface reading environment properties as strings, ints or booleans; trueStringValues
 * shares StringParseHelper's set of strings that are read as true.
 */
package mellano.uamsimpl.shared.module;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uamsimpl.shared.utils.StringParseHelper;

/**
 * Environment (property) lookup service of the module management.
 */
public interface UamsEnvironmentLoader extends UamsService {
	/** Values read as boolean true. */
	public static final String trueStringValues[] = StringParseHelper.trueStringValues;

	public String getProperty(String key) throws UamsOperationException;

	/**
	 * Unlike the one-argument form, this one is given a value to use in place of a missing key.
	 */
	public String getProperty(String key, String defaultValue) throws UamsOperationException;

	public int getPropertyInt(String key, int defaultValue) throws UamsOperationException;

	public boolean getPropertyBoolean(String key, boolean defaultValue) throws UamsOperationException;
}
