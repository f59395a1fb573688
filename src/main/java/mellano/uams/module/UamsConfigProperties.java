/*
 * Declares typed getters over a module's configuration: each takes a property name and a default
 * of the wanted type, and most declare UamsOperationException for read problems. A get and set
 * pair lets modules store and read any object by name as a shared property.
 */
package mellano.uams.module;

import mellano.uams.UamsNotImplementedException;
import mellano.uams.UamsOperationException;

import java.util.Properties;
import java.util.Set;

/** Typed read access to a module's configuration properties, plus properties shared between modules. */
public interface UamsConfigProperties
{
	public String getSensitiveString(String name, String defaultValue) throws UamsOperationException;

	public String getString(String name, String defaultValue) throws UamsOperationException;

	public int getInt(String name, int defaultValue) throws UamsOperationException;

	public long getLong(String name, long defaultValue) throws UamsOperationException;

	/**
	 * Adds a radix for the number base, as with Long.parseLong, where "ff" in radix 16 gives 255.
	 */
	public long getLong(String name, long defaultValue, int radix) throws UamsOperationException;

	public float getFloat(String name, float defaultValue) throws UamsOperationException;

	public boolean getBoolean(String name, boolean defaultValue) throws UamsOperationException;

	public Object getObject(String name, Object defaultValue) throws UamsOperationException;

	public String[] getStringArray(String name, String[] defaultValue) throws UamsOperationException;

	public int[] getIntArray(String name, int[] defaultValue) throws UamsOperationException;

	public long[] getLongArray(String name, long[] defaultValue) throws UamsOperationException;

	public float[] getFloatArray(String name, float[] defaultValue) throws UamsOperationException;

	public boolean[] getBooleanArray(String name, boolean[] defaultValue) throws UamsOperationException;

	/**
	 * Unlike the other getters, declares UamsNotImplementedException, so an implementation may not
	 * support it.
	 */
	public Object[] getObjectArray(String name, Object[] defaultValue) throws UamsNotImplementedException;

	/**
	 * Declared with a raw Set, so no element type is given.
	 */
	public Set entrySet();

	public boolean containsKey(String name);

	public Properties getPropertyList(String name, Properties defaultValue) throws UamsOperationException;

	/**
	 * Shared properties hold any Object by name and declare no checked exception, unlike the typed
	 * getters.
	 */
	public Object getSharedProperties(String name);

	public void setSharedProperties(String name, Object value);
}
