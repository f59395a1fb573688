/*
 * Holds a context as two parallel arrays, where keys[i] names values[i]. Lookups scan the arrays
 * linearly. Entries returned by getValues(String[]) write back into the same values array.
 */
package mellano.uamsimpl.shared.obj.impl;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.obj.UamsContext;
import mellano.uams.obj.UamsContextEntry;

public class UamsContextImpl implements UamsContext
{
    /**
     * Every constructor leaves both arrays with equal length, which the index-based loops rely on.
     */
    protected String[] keys;
    protected Object[] values;

    protected UamsContextImpl()
    {
        keys = new String[0];
        values = new Object[0];
    }

    public UamsContextImpl(UamsContext ctx)
    {
        this.keys = ctx.getKeys();
        this.values = ctx.getValues();
    }
    /**
     * Both arrays null gives an empty context; exactly one null, or unequal lengths, throws. The
     * given arrays are kept without copying, so later changes by the caller show here.
     */
    public UamsContextImpl(String[] keys, Object[] values) throws UamsIllegalArgumentException
    {
        if (keys == null && values == null)
        {
            keys = new String[0];
            values = new Object[0];
        }
        else if (keys == null || values == null || keys.length != values.length)
        {
            throw new UamsIllegalArgumentException("keys and values must have the same size");
        }
        this.keys = keys;
        this.values = values;
    }
    /**
     * Returns a new array on each call; the elements themselves are shared.
     */
    public String[] getKeys()
    {
        String[] res = new String[keys.length];
        System.arraycopy(keys, 0, res, 0, keys.length);
        return res;
    }
    public Object[] getValues()
    {
        Object[] res = new Object[values.length];
        System.arraycopy(values, 0, res, 0, values.length);
        return res;
    }
    /**
     * Returns the first match; the identity test lets a null key find a null stored key.
     */
    public Object getValue(String key)
    {
        for (int i = 0; i < keys.length; i++)
        {
            String tmp = keys[i];
            if (tmp == key || tmp.equals(key))
                return values[i];
        }
        return null;
    }
    /**
     * The inner loop doesn't stop at a match, so for duplicate keys the entry refers to the last
     * one; a key that isn't found leaves a null slot.
     */
    public UamsContextEntry[] getValues(String[] k)
    {
        UamsContextEntry[] res = new UamsContextEntry[k.length];
        for (int i = 0; i < k.length; i++)
        {
            String key1 = k[i];
            res[i] = null;
            for (int j = 0; j < keys.length; j++)
            {
                String key2 = keys[j];
                if ((key1 == key2) || (key1.equals(key2)))
                {
                    res[i] = new UamsContextEntryImpl(j);
                }
            }
        }
        return res;
    }
    /**
     * An entry keeps only a position, so setValue changes what getValue and getValues() return
     * afterwards.
     */
    class UamsContextEntryImpl implements UamsContextEntry
    {
        private int index = -1;
        public UamsContextEntryImpl(int indx)
        {
            index = indx;
        }
        public String getKey()
        {
            if (index >= 0)
                return keys[index];
            else
                return null;
        }
        public Object getValue()
        {
            if (index >= 0)
                return values[index];
            else
                return null;
        }
        public void setValue(Object val)
        {
            if (index >= 0)
                values[index] = val;
        }
    }
	
	/**
	 * Folds keys and values in order with factor 23, e.g. one pair with hashes 2 and 5 gives 2,
	 * then 2*23+5 = 51.
	 */
	public int hashCode()
	{
		int result1 = 0;
		for (int i = 0; i < keys.length; i++)
		{
			result1 = 23 * result1 + (keys[i] != null?keys[i].hashCode():0);
			result1 = 23 * result1 + (values[i] != null?values[i].hashCode():0);
		}
	    return result1;
	}
	
    public String toString()
    {
        StringBuilder retVal = new StringBuilder();
        for (int i = 0; i < keys.length; i++)
           retVal.append(keys[i]).append("=").append(values[i]).append(", ");
        // Drops the trailing ", " so output reads "a=1, b=2"; an empty context gives "".
        if (retVal.length() >= 2)
            retVal.delete(retVal.length()-2, retVal.length());
        return retVal.toString();
    }
}
