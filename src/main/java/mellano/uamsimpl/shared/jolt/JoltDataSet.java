package mellano.uamsimpl.shared.jolt;

import bea.jolt.Message;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Class which implements container interface for Jolt data, which can be
 * operated by IDL definition.
 */
public class JoltDataSet implements Message {

    /**
     * The data set for message contents.<br>
     * The values of Hashtable are Vectors.
     */
    Hashtable dataSet = null;

    /**
     * Id of the data set
     */
    String id = null;

    /**
     * Indicates if this data set should be cachable among same the sessions
     */
    boolean cacheable = true;

    /**
     * id must not be null; surrounding whitespace is removed, so " A " is stored as "A".
     */
    public JoltDataSet(String id) {
        dataSet = new Hashtable();
        this.id = id.trim();
    }

    /**
     * Returns id of this JoltDataSet.
     * 
     * @return id of this JoltDataSet
     */
    public String getId() {
        return id;
    }

    /**
     * Sets flag which indicates that this should be cachable among same sessions
     * of Jolt.
     */
    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    /**
     * Returns <tt>true</tt> if this should be cachable among same session of
     * Jolt.
     * 
     * @return <tt>true</tt> if this should be cachable among same session of
     *         Jolt.
     */
    public boolean isCacheable() {
        // Defaults to true until setCacheable(false) is called.
        return cacheable;
    }

    /**
     * Gets a certain index value. If the index doesn't exist, a default value
     * is returned.
     * 
     * @param key
     *            key of the value
     * @param index
     *            the index
     * @param defaultValue
     *            the default value to be returned
     * @return the object or default value
     */
    protected Object getValue(String key, int index, Object defaultValue) {
        Vector vector = (Vector) dataSet.get(key);
        if (vector == null) {
            return defaultValue;
        }
        // An index past the end or below zero ends in the catch and gives the default, but a null
        // gap left by setValue is returned as null.
        try {
            return vector.elementAt(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            return defaultValue;
        }
    }

    /**
     * Gets the value of element '0' of the vector. If the key doesn't exist, a
     * default value is returned. Use this method for setting a single value for
     * a key.
     * 
     * @param key
     *            key of the value
     * @param defaultValue
     *            the default value to be returned
     * @return the object or default value
     */
    protected Object getValue(String key, Object defaultValue) {
        // Index 0 is the single-value slot used by every set and get method that takes no index.
        return getValue(key, 0, defaultValue);
    }

    /**
     * Sets a value for a certain index. If the index is bigger than vector's
     * size, the vector will adjust to the index size filling all previous
     * indexes ones (not set) with nulls.
     * 
     * @param key
     *            key of the value
     * @param index
     *            the index
     * @param value
     *            the value
     */
    protected synchronized void setValue(String key, int index, Object value) {

        // Synchronized so that creating a missing vector and growing it happen as one step; the
        // getters and deleteItem take no lock.
        Vector vector = (Vector) dataSet.get(key);
        if (vector == null) {
            // Starts with room for one value and grows by five at a time.
            vector = new Vector(1, 5);
            dataSet.put(key, vector);
        }
        if (index >= vector.size()) {
            // Grows with null gaps: setting index 3 on an empty key gives size 4 with indexes 0 to
            // 2 null. A negative index throws ArrayIndexOutOfBoundsException from setElementAt.
            vector.setSize(index + 1);
        }
        vector.setElementAt(value, index);
    }

    /**
     * Sets the value of element '0' of the vector. Use this method when setting
     * a single value for a key.
     * 
     * @param key
     *            key of the value
     * @param value
     *            the value
     */
    protected void setValue(String key, Object value) {
        setValue(key, 0, value);
    }

    private synchronized void addValue(String key, Object value) {
        setValue(key, getOccurrenceCount(key), value);
    }

    /**
     * Removes all parameters.
     */
    public void clear() {
        // Removes all keys; id and cacheable keep their values.
        dataSet.clear();
    }

    public void setByte(String param, byte value) {
        // Values are stored boxed, so a getter must ask for the same type: a value set with
        // setByte and read with getIntDef fails the cast.
        setValue(param, new Byte(value));
    }

    public void setShort(String param, short value) {
        setValue(param, new Short(value));
    }

    public void setInt(String param, int value) {
        setValue(param, new Integer(value));
    }

    public void setFloat(String param, float value) {
        setValue(param, new Float(value));
    }

    public void setDouble(String param, double value) {
        setValue(param, new Double(value));
    }

    public void setString(String param, String value) {
        setValue(param, value);
    }

    public void setBytes(String param, byte[] bytes, int length) {
        // The whole array is stored and length is not used; messageCopy later sends arr.length
        // bytes.
        setValue(param, bytes);
    }

    // add methods
    public void addByte(String param, byte value) {
        // Unlike the set methods, each add appends a new occurrence after the existing values.
        addValue(param, new Byte(value));
    }

    public void addShort(String param, short value) {
        addValue(param, new Short(value));
    }

    public void addInt(String param, int value) {
        addValue(param, new Integer(value));
    }

    public void addFloat(String param, float value) {
        addValue(param, new Float(value));
    }

    public void addDouble(String param, double value) {
        addValue(param, new Double(value));
    }

    public void addString(String param, String value) {
        addValue(param, value);
    }

    public void addBytes(String param, byte[] bytes, int length) {
        addValue(param, bytes);
    }

    /**
     * Sets a certain index value of of a certain parameter with a single 8 bits
     * value.
     * 
     * @param param
     *            the parameter's key.
     * @param index
     *            index of value to set.
     * @param value
     *            parameters's value to be set.
     */
    public void setByteItem(String param, int index, byte value) {
        // The index may be past the end; the vector then grows with null gaps as in setValue.
        setValue(param, index, new Byte(value));
    }

    /**
     * Sets a certain index value of of a certain parameter with a single 16
     * bits value.
     * 
     * @param param
     *            the parameter's key.
     * @param index
     *            index of value to set.
     * @param value
     *            parameters's value to be set.
     */
    public void setShortItem(String param, int index, short value) {
        setValue(param, index, new Short(value));
    }

    /**
     * Sets a certain index value of of a certain parameter with a single value.
     * 
     * @param param
     *            the parameter's key.
     * @param index
     *            index of value to set.
     * @param value
     *            parameter's value to be set.
     */
    public void setIntItem(String param, int index, int value) {
        setValue(param, index, new Integer(value));
    }

    /**
     * Sets a certain index value of of a certain parameter with a single float
     * value.
     * 
     * @param param
     *            the parameter's key.
     * @param index
     *            index of value to set.
     * @param value
     *            parameters's value to be set.
     */
    public void setFloatItem(String param, int index, float value) {
        setValue(param, index, new Float(value));
    }

    /**
     * Sets a certain index value of of a certain parameter with a single double
     * value.
     * 
     * @param param
     *            the parameter's key.
     * @param index
     *            index of value to set.
     * @param value
     *            parameters's value to be set.
     */
    public void setDoubleItem(String param, int index, double value) {
        setValue(param, index, new Double(value));
    }

    /**
     * Sets a certain index value of of a certain parameter with a string value.
     * 
     * @param param
     *            the parameter's key.
     * @param index
     *            index of value to set.
     * @param value
     *            parameters's value to be set.
     */
    public void setStringItem(String param, int index, String value) {
        setValue(param, index, value);
    }

    /**
     * Sets a certain index value of of a certain parameter with an array of
     * bytes value.
     * 
     * @param param
     *            the parameter's key.
     * @param index
     *            index of value to set.
     * @param bytes
     *            array with the data to be set.
     * @param length
     *            length of data in this array.
     */
    public void setBytesItem(String param, int index, byte[] bytes, int length) {
        // length is not used here either; the full array is stored.
        setValue(param, index, bytes);
    }

    /**
     * Deletes all existing data under parameter specified by param argument.
     * After invoking this method no data under param will exist in this data
     * set.
     * 
     * @param param
     *            the parameter key.
     */
    public void delete(String param) {
        // Removing a missing key does nothing.
        dataSet.remove(param);
    }

    /**
     * Deletes data under the parameter and index specified. The rest of data
     * under the same parameter will be left untouched and their indexes will be
     * shifted to left altogether.
     * 
     * @param param
     *            the parameter's key.
     * @param index
     *            parameter index that will be removed. If it is larger than
     *            maximum index for that parameter - nothing will be removed.
     */
    public void deleteItem(String param, int index) {
        Vector vector = (Vector) dataSet.get(param);
        if (vector == null) {
            return;
        }
        try {
            // Later items move down one, e.g. deleting index 1 of [a, b, c] leaves [a, c]. A
            // vector emptied this way keeps its key.
            vector.removeElementAt(index);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Negative indexes are ignored in the same way.
            return;
        }
    }

    /**
     * Gets number of occurrences for a parameter (how many values are there for
     * this parameter).
     * 
     * @param param
     *            the parameter's key.
     */
    public int getOccurrenceCount(String param) {
        Vector vector = (Vector) dataSet.get(param);
        if (vector == null) {
            return 0;
        }
        // Null gaps count, so after setting only index 3 of a new key this returns 4.
        return vector.size();
    }

    /**
     * Gets the byte ('8' bits) parameter with key param. Returns default value
     * if this parameter doesn't exist.
     * 
     * @param param
     *            key of the value
     * @param pos
     *            index of the value
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's byte value
     */
    public byte getByteItemDef(String param, int pos, byte defaultValue) {
        // The stored value must be a Byte or the cast throws ClassCastException; the default is
        // boxed on every call, even when a value is found.
        Byte result = (Byte) getValue(param, pos, new Byte(defaultValue));
        return result.byteValue();
    }

    /**
     * Gets the short ('16' bits) parameter with key param. Returns default
     * value if this parameter doesn't exist.
     * 
     * @param param
     *            key of the value
     * @param pos
     *            index of the value
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's short value
     */
    public short getShortItemDef(String param, int pos, short defaultValue) {
        Short result = (Short) getValue(param, pos, new Short(defaultValue));
        return result.shortValue();
    }

    /**
     * Gets the interger parameter with key param. Returns default value if this
     * parameter doesn't exist.
     * 
     * @param param
     *            key of the value
     * @param pos
     *            index of the value
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's interger value
     */
    public int getIntItemDef(String param, int pos, int defaultValue) {
        Integer result = (Integer) getValue(param, pos, new Integer(
                defaultValue));
        return result.intValue();
    }

    /**
     * Gets the float parameter with key param. Returns default value if this
     * parameter doesn't exist.
     * 
     * @param param
     *            key of the value
     * @param pos
     *            index of the value
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's float value
     */
    public float getFloatItemDef(String param, int pos, float defaultValue) {
        Float result = (Float) getValue(param, pos, new Float(defaultValue));
        return result.floatValue();
    }

    /**
     * Gets the double parameter with key param. Returns default value if this
     * parameter doesn't exist.
     * 
     * @param param
     *            key of the value
     * @param pos
     *            index of the value
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's double value
     */
    public double getDoubleItemDef(String param, int pos, double defaultValue) {
        Double result = (Double) getValue(param, pos, new Double(defaultValue));
        return result.doubleValue();
    }

    /**
     * Gets the string parameter with key param. Returns default value if this
     * parameter doesn't exist.
     * 
     * @param param
     *            key of the value
     * @param pos
     *            index of the value
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's string value
     */
    public String getStringItemDef(String param, int pos, String defaultValue) {
        // defaultValue must not be null, since it is copied with new String before the lookup.
        String result = (String) getValue(param, pos, new String(defaultValue));
        return result;
    }

    /**
     * Gets the array of bytes parameter with key param. Returns default value
     * if this parameter doesn't exist.
     * 
     * @param param
     *            key of the value
     * @param index
     *            index
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's array of bytes value
     */
    public byte[] getBytesItemDef(String param, int index, byte[] defaultValue) {
        // The stored array itself is returned, so changes to it change the data set.
        byte[] result = (byte[]) getValue(param, index, defaultValue);
        return result;
    }

    /**
     * Gets the byte ('8' bits) parameter with key param. Returns default value
     * if this parameter doesn't exist.
     * 
     * @param param
     *            of the parameter
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's byte value
     */
    public byte getByteDef(String param, byte defaultValue) {
        return getByteItemDef(param, 0, defaultValue);
    }

    /**
     * Gets the short ('16' bits) parameter with key param. Returns default
     * value if this parameter doesn't exist.
     * 
     * @param param
     *            of the parameter
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's short value
     */
    public short getShortDef(String param, short defaultValue) {
        return getShortItemDef(param, 0, defaultValue);
    }

    /**
     * Gets the integer parameter with key param. Returns default value if this
     * parameter doesn't exist.
     * 
     * @param param
     *            of the parameter
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's integer value
     */
    public int getIntDef(String param, int defaultValue) {
        return getIntItemDef(param, 0, defaultValue);
    }

    /**
     * Gets the float parameter with key param. Returns default value if this
     * parameter doesn't exist.
     * 
     * @param param
     *            of the parameter
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's float value
     */
    public float getFloatDef(String param, float defaultValue) {
        return getFloatItemDef(param, 0, defaultValue);
    }

    /**
     * Gets the double parameter with key param. Returns default value if this
     * parameter doesn't exist.
     * 
     * @param param
     *            of the parameter
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's double value
     */
    public double getDoubleDef(String param, double defaultValue) {
        return getDoubleItemDef(param, 0, defaultValue);
    }

    /**
     * Gets the string parameter with key param. Returns default value if this
     * parameter doesn't exist.
     * 
     * @param param
     *            of the parameter
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's string value
     */
    public String getStringDef(String param, String defaultValue) {
        return getStringItemDef(param, 0, defaultValue);
    }

    /**
     * Gets the array of bytes parameter with key param. Returns default value
     * if this parameter doesn't exist.
     * 
     * @param param
     *            of the parameter
     * @param defaultValue
     *            default value to return if parameter doesn't exist
     * @return parameter's array of bytes value
     */
    public byte[] getBytesDef(String param, byte[] defaultValue) {
        return getBytesItemDef(param, 0, defaultValue);
    }

    /**
     * Returns an Enumeration containing the names of the parameters in this
     * Message.
     * 
     * An empty Enumeration is returned, if the Message has no parameters. Each
     * String in the Enumeration contains the name of a parameter, the order is
     * undefined.
     * 
     * @return an Enumeration of Strings containing the parameters names in this
     *         message
     */
    public Enumeration getNames() {
        // Also lists keys whose vectors were emptied by deleteItem.
        return dataSet.keys();
    }

    /**
     * Returns hashtable with all data
     * 
     * @return hashtable of data
     */
    private Hashtable getHashTable() {
        // Private, but it lets the static messageCopy reach the table of the source instance.
        return dataSet;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        Iterator iter = dataSet.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            // Each value prints as a vector, e.g. "name=[abc]", in table order.
            sb.append(entry.getKey()).append('=').append(entry.getValue())
                    .append("\n");
        }
        return sb.toString();
    }

    /**
     * Static method for copying JoltDataSet container to Jolt Message
     * container. It is needed because Jolt Java API doesn't support sending and
     * receiving JoltDataSet-s.
     * 
     * @param source
     *            source <tt>JoltDataSet</tt> container.
     * @param target
     *            target <tt>bea.jolt.Message</tt> container.
     */
    public static void messageCopy(JoltDataSet source, Message target) {
        // Every occurrence keeps its position, so item 2 of a key here becomes item 2 of that key
        // in target.
        Hashtable table = source.getHashTable();
        Iterator iter = table.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            Vector val = (Vector) entry.getValue();
            for (int i = 0; i < val.size(); i++) {
                // Null gaps and values of types objectCopy does not handle write nothing and raise
                // no error.
                Object o = val.elementAt(i);
                objectCopy(key, o, i, target);
            }
        }
    }

    /**
     * Static method for copying the data of a JoltDataSet container into a
     * Hashtable.
     * 
     * @param source
     *            source <tt>JoltDataSet</tt> container.
     * @param target
     *            target <tt>java.util.Hashtable</tt>.
     */
    public static void messageCopy(JoltDataSet source, Hashtable target) {
        // Copies the key-to-Vector mappings and replaces existing keys in target; the Vectors are
        // shared, so later changes through either table show in both.
        target.putAll(source.getHashTable());
    }

    /**
     * Maps one stored wrapper to the matching typed Message setter; any other type falls through
     * and nothing is written.
     */
    private static void objectCopy(String param, Object obj, int pos,
            Message target) {
        // The checked types are disjoint, so the order of these checks does not matter.
        if (obj instanceof String) {
            target.setStringItem(param, pos, (String) obj);
            return;
        }
        if (obj instanceof Byte) {
            target.setByteItem(param, pos, ((Byte) obj).byteValue());
            return;
        }
        if (obj instanceof Integer) {
            target.setIntItem(param, pos, ((Integer) obj).intValue());
            return;
        }
        if (obj instanceof Short) {
            target.setShortItem(param, pos, ((Short) obj).shortValue());
            return;
        }
        if (obj instanceof Float) {
            target.setFloatItem(param, pos, ((Float) obj).floatValue());
            return;
        }
        if (obj instanceof Double) {
            target.setDoubleItem(param, pos, ((Double) obj).doubleValue());
            return;
        }
        if (obj instanceof byte[]) {
            byte[] arr = (byte[]) obj;
            // The whole array is sent, whatever length was given when it was set.
            target.setBytesItem(param, pos, arr, arr.length);
            return;
        }
    }

}
