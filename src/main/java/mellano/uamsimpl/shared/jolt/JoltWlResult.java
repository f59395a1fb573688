package mellano.uamsimpl.shared.jolt;

import bea.jolt.pool.Result;

import java.util.Enumeration;

/**
 * This is an adapter class that implements the JoltResult interface and
 * proxies to the WL result class.
 */
public class JoltWlResult implements JoltResult {

  /**
   * The WL result which this class wraps.
   */
  private Result result = null;

  /**
   * Constructor.
   *
   * @param res  The WebLogic Result instance to be wrapped by this object
   */
  public JoltWlResult(Result res) {

    // No null check here; a null res surfaces as a NullPointerException on the first call to any
    // other method.
    result = res;
  }

  /**
   * Clear the Result.
   */
  public void clear() {

    // Delegates to the wrapped Result, so any other holder of that same instance sees it cleared
    // too.
    result.clear();
  }

  /**
   * Add a byte to the Result.
   *
   * @param name  The name of the element to be added to the Result.
   * @param value The byte value to add.
   */
  public void addByte(String name, byte value) {

    // Boxed because setValue takes an object. getByteDef and getByteItemDef cast to this exact
    // wrapper, so a value stored under another type makes those casts throw ClassCastException.
    Byte val = new Byte(value);
    // This is the same call as setByte, so add and set behave identically here.
    result.setValue(name, val);
  }

  /**
   * Add a short to the Result.
   *
   * @param name  The name of the element to be added to the Result.
   * @param value The short value to add.
   */
  public void addShort(String name, short value) {

    // Stored as Short. Reading it back with getIntDef or any other typed getter throws
    // ClassCastException, since each getter casts to one exact wrapper.
    Short val = new Short(value);
    result.setValue(name, val);
  }

  /**
   * Add an int to the Result.
   *
   * @param name  The name of the element to be added to the Result.
   * @param value The int value to add.
   */
  public void addInt(String name, int value) {

    // Stored as Integer, which getIntDef and getIntItemDef cast to. Values for one name should
    // always be written through the int methods.
    Integer val = new Integer(value);
    result.setValue(name, val);
  }

  /**
   * Add a float to the Result.
   *
   * @param name  The name of the element to be added to the Result.
   * @param value The float value to add.
   */
  public void addFloat(String name, float value) {

    Float val = new Float(value);
    result.setValue(name, val);
  }

  /**
   * Add a double to the Result.
   *
   * @param name  The name of the element to be added to the Result.
   * @param value The double value to add.
   */
  public void addDouble(String name, double value) {

    Double val = new Double(value);
    // Stored as Double. getFloatDef would throw ClassCastException on it, since Float and Double
    // are not interchangeable once boxed.
    result.setValue(name, val);
  }

  /**
   * Add a string to the Result.
   *
   * @param name  The name of the element to be added to the Result.
   * @param value The string value to add.
   */
  public void addString(String name, String value) {

    // The String is passed through unboxed; getStringDef casts it back to String.
    result.setValue(name, value);
  }

  /**
   * Add a byte array to the Result.
   *
   * @param name   The name of the element to be added to the Result.
   * @param value  The byte array to add to the Result.
   * @param length The byte array length (not used).
   */
  public void addBytes(String name, byte[] value, int length) {

    // length is ignored and the whole array is stored; to store only a prefix, the caller must
    // pass a trimmed copy.
    result.setValue(name, value);
  }

  /**
   * Change a byte element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param value The byte value to replace the value of the element with.
   */
  public void setByte(String name, byte value) {

    // Identical to addByte; both methods funnel into the same setValue(name, value) call.
    Byte val = new Byte(value);
    result.setValue(name, val);
  }

  /**
   * Change a short element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param value The short value to replace the value of the element with.
   */
  public void setShort(String name, short value) {

    Short val = new Short(value);
    result.setValue(name, val);
  }

  /**
   * Change an int element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param value The int value to replace the value of the element with.
   */
  public void setInt(String name, int value) {

    Integer val = new Integer(value);
    result.setValue(name, val);
  }

  /**
   * Change a float element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param value The float value to replace the value of the element with.
   */
  public void setFloat(String name, float value) {

    Float val = new Float(value);
    result.setValue(name, val);
  }

  /**
   * Change a double element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param value The double value to replace the value of the element with.
   */
  public void setDouble(String name, double value) {

    Double val = new Double(value);
    result.setValue(name, val);
  }

  /**
   * Change a string element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param value The string to replace the value of the element with.
   */
  public void setString(String name, String value) {

    result.setValue(name, value);
  }

  /**
   * Change a byte array of the Result.
   *
   * @param name   The name of the element to be changed in the Result
   * @param value  The byte[] to replace the value of the element with.
   * @param index  The element index.
   */
  public void setBytes(String name, byte[] value, int index) {

    // Here the int is an occurrence index, unlike addBytes, where the same position holds an
    // ignored length.
    result.setValue(name, index, value);
  }

  /**
   * Change a byte element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param index The element number.
   * @param value The byte value to replace the value of the element with.
   */
  @Override
  public void setByteItem(String name, int index, byte value) {

    Byte val = new Byte(value);
    // Indexed form of setValue; index selects which occurrence of name is replaced.
    result.setValue(name, index, val);
  }

  /**
   * Change a short element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param index The element number.
   * @param value The short value to replace the value of the element with.
   */
  @Override
  public void setShortItem(String name, int index, short value) {

    Short val = new Short(value);
    result.setValue(name, index, val);
  }

  /**
   * Change an int element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param index The element number.
   * @param value The int value to replace the value of the element with.
   */
  @Override
  public void setIntItem(String name, int index, int value) {

    Integer val = new Integer(value);
    result.setValue(name, index, val);
  }

  /**
   * Change a float element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param index The element number.
   * @param value The float value to replace the value of the element with.
   */
  @Override
  public void setFloatItem(String name, int index, float value) {

    Float val = new Float(value);
    result.setValue(name, index, val);
  }

  /**
   * Change a double element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param index The element number.
   * @param value The double value to replace the value of the element with.
   */
  @Override
  public void setDoubleItem(String name, int index, double value) {

    Double val = new Double(value);
    result.setValue(name, index, val);
  }

  /**
   * Change a string element of the Result.
   *
   * @param name  The name of the element to be changed in the Result.
   * @param index The element number.
   * @param value The string value to replace the value of the element with.
   */
  @Override
  public void setStringItem(String name, int index, String value) {

    result.setValue(name, index, value);
  }

  /**
   * Change a byte array of the Result.
   *
   * @param name   The name of the element to be changed in the Result.
   * @param index  The element number.
   * @param value  The byte[] value to replace the value of the element with.
   * @param length The Byte arrays length.
   */
  @Override
  public void setBytesItem(String name, int index, byte[] value, int length) {

    // length is ignored here too; the whole array is stored at the given occurrence.
    result.setValue(name, index, value);
  }

  /**
   * Get the number of values of the element.
   *
   * @param name The name of the Result element.
   * @return The number of values (ie, the number of occurrences of the
   *         element in the Result buffer).
   */
  @Override
  public synchronized int getOccurrenceCount(String name) {

    // Only this method and deleteItem lock this wrapper; the other methods take no lock.
    return result.getCount(name);
  }

  /**
   * Get the byte value of the element.
   *
   * @param name The name of the Result element.
   * @param def  The default value to obtain if Result element does not
   *             exist.
   * @return The byte value of the Result element or the default value
   *         if the element does not exist.
   */
  @Override
  public byte getByteDef(String name, byte def) {

    // The default is boxed for the call and the result is cast back to Byte. An element stored
    // under another wrapper type throws ClassCastException here.
    Byte val = (Byte)
        (result.getValue(name, new Byte(def)));
    return (val.byteValue());
  }

  /**
   * Get the short value of the element.
   *
   * @param name The name of the Result element.
   * @param def  The default value to obtain if Result element does not
   *             exist.
   * @return The short value of the Result element or the default value
   *         if the element does not exist.
   */
  public short getShortDef(String name, short def) {

    // The cast requires the element to have been stored as Short, e.g. through addShort or
    // setShort.
    Short val = (Short)
        (result.getValue(name, new Short(def)));
    return (val.shortValue());
  }

  /**
   * Get the int value of the element.
   *
   * @param name The name of the Result element.
   * @param def  The default value to obtain if Result element does not
   *             exist.
   * @return The int value of the Result element or the default value
   *         if the element does not exist.
   */
  @Override
  public int getIntDef(String name, int def) {

    Integer val = (Integer)
        (result.getValue(name, new Integer(def)));
    return (val.intValue());
  }

  /**
   * Get the float value of the element.
   *
   * @param name The name of the Result element.
   * @param def  The default value to obtain if Result element does not
   *             exist.
   * @return The float value of the Result element or the default value
   *         if the element does not exist.
   */
  public float getFloatDef(String name, float def) {

    Float val = (Float)
        (result.getValue(name, new Float(def)));
    return (val.floatValue());
  }

  /**
   * Get the double value of the element.
   *
   * @param name The name of the Result element.
   * @param def  The default value to obtain if Result element does not
   *             exist.
   * @return The double value of the Result element or the default value
   *         if the element does not exist.
   */
  public double getDoubleDef(String name, double def) {

    Double val = (Double)
        (result.getValue(name, new Double(def)));
    return (val.doubleValue());
  }

  /**
   * Get the string value of the element.
   *
   * @param name The name of the Result element.
   * @param def  The default value to obtain if Result element does not
   *             exist.
   * @return The string value of the Result element or the default value
   *         if the element does not exist.
   */
  @Override
  public String getStringDef(String name, String def) {

    // Cast to String; an element stored as a number or a byte array throws ClassCastException.
    return ((String) (result.getValue(name, def)));
  }

  /**
   * Get the byte array value of the element.
   *
   * @param name The name of the Result element.
   * @param def  The default value to obtain if Result element does not
   *             exist.
   * @return The byte array value of the Result element or the default value
   *         if the element does not exist.
   */
  public byte[] getBytesDef(String name, byte[] def) {

    // Cast to byte[]; only elements stored through addBytes, setBytes or setBytesItem pass it.
    byte[] val = (byte[])
        (result.getValue(name, def));
    return (val);
  }

  /**
   * Get the byte value of a specific index of the element.
   *
   * @param name  The name of the Result element.
   * @param index The index of the occurrence.
   * @param def   The default value to obtain if Result element does not
   *              exist.
   * @return The byte value of the Result element or the default value
   *         if the element does not exist.
   */
  public byte getByteItemDef(String name, int index, byte def) {

    // Indexed variant where index picks the occurrence; the same exact-type cast rule applies.
    Byte val = (Byte)
        (result.getValue(name, index, new Byte(def)));
    return (val.byteValue());
  }

  /**
   * Get the short value of a specific index of the element.
   *
   * @param name  The name of the Result element.
   * @param index The index of the occurrence.
   * @param def   The default value to obtain if Result element does not
   *              exist.
   * @return The short value of the Result element or the default value
   *         if the element does not exist.
   */
  public short getShortItemDef(String name, int index, short def) {

    Short val = (Short)
        (result.getValue(name, index, new Short(def)));
    return (val.shortValue());
  }

  /**
   * Get the int value of a specific index of the element.
   *
   * @param name  The name of the Result element.
   * @param index The index of the occurrence.
   * @param def   The default value to obtain if Result element does not
   *              exist.
   * @return The int value of the Result element or the default value
   *         if the element does not exist.
   */
  public int getIntItemDef(String name, int index, int def) {

    Integer val = (Integer)
        (result.getValue(name, index, new Integer(def)));
    return (val.intValue());
  }

  /**
   * Get the float value of a specific index of the element.
   *
   * @param name  The name of the Result element.
   * @param index The index of the occurrence.
   * @param def   The default value to obtain if Result element does not
   *              exist.
   * @return The float value of the Result element or the default value
   *         if the element does not exist.
   */
  public float getFloatItemDef(String name, int index, float def) {

    Float val = (Float)
        (result.getValue(name, index, new Float(def)));

    return (val.floatValue());
  }

  /**
   * Get the double value of a specific index of the element.
   *
   * @param name  The name of the Result element.
   * @param index The index of the occurrence.
   * @param def   The default value to obtain if Result element does not
   *              exist.
   * @return The double value of the Result element or the default value
   *         if the element does not exist.
   */
  public double getDoubleItemDef(String name, int index, double def) {

    Double val = (Double)
        (result.getValue(name, index, new Double(def)));
    return (val.doubleValue());
  }

  /**
   * Get the string value of a specific index of the element.
   *
   * @param name  The name of the Result element.
   * @param index The index of the occurrence.
   * @param def   The default value to obtain if Result element does not
   *              exist.
   * @return The string value of the Result element or the default value
   *         if the element does not exist.
   */
  @Override
  public String getStringItemDef(String name, int index, String def) {

    // Indexed cast to String, with the same rule as getStringDef.
    return ((String) result.getValue(name, index, def));
  }

  /**
   * Get the byte array value of a specific index of the element.
   *
   * @param name  The name of the Result element.
   * @param index The index of the occurrence.
   * @param def   The default value to obtain if Result element does not
   *              exist.
   * @return The byte array value of the Result element or the default value
   *         if the element does not exist.
   */
  public byte[] getBytesItemDef(String name, int index, byte[] def) {

    byte[] val = (byte[])
        (result.getValue(name, index, def));
    return (val);
  }

  /**
   * Delete an element from the Result
   *
   * @param name The name of the Result element.
   */
  public void delete(String name) {

    // Removes the element by name, including all its occurrences.
    result.remove(name);
  }

  /**
   * Delete an element of the Result; the whole element is removed.
   *
   * @param name  The name of the element.
   * @param index The index of the occurrence (not used).
   */
  public synchronized void deleteItem(String name, int index) {

    // Same call as delete(name). index is ignored, so an element with three occurrences loses all
    // three, not one.
    result.remove(name);
  }

  /**
   * Get an enumeration of all Result elements from the Result.
   *
   * @return An enumeration with all element names in the Result.
   */
  public Enumeration getNames() {

    // Returned as a raw Enumeration taken directly from the wrapped Result.
    return (result.keys());
  }

  /**
   * Returns a string representation of the Result object
   */
  @Override
  public String toString() {

    return (result.toString());
  }
}
