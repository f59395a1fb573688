/*
 * Adapts a bea.jolt.JoltRemoteService to the JoltResult interface by forwarding each add, set,
 * get, delete and clear call, with arguments unchanged, to the same-named method of the wrapped
 * service. The wrapper keeps no data of its own, so reads see whatever the service currently holds
 * and writes go straight into it. Only getOccurrenceCount and deleteItem are synchronized, and
 * that lock is on this wrapper object.
 */
package mellano.uamsimpl.shared.jolt;

import bea.jolt.JoltRemoteService;

public class JoltRemoteServiceResult implements JoltResult {

    /**
     * Set once by the constructor and never reassigned; a null passed there makes every later call
     * throw NullPointerException.
     */
    private JoltRemoteService message = null;

    /**
     * The service reference is stored as given, so the caller and this wrapper share one parameter
     * set.
     */
    public JoltRemoteServiceResult(JoltRemoteService message) {
        this.message = message;
    }

    public void clear() {
        message.clear();
    }

    /**
     * The add and set families each forward to their own counterparts, never to each other, so the
     * service decides how appending differs from replacing.
     */
    public void addByte(String name, byte value) {
        message.addByte(name, value);
    }

    public void addShort(String name, short value) {
        message.addShort(name, value);
    }

    public void addInt(String name, int value) {
        message.addInt(name, value);
    }

    public void addFloat(String name, float value) {
        message.addFloat(name, value);
    }

    public void addDouble(String name, double value) {
        message.addDouble(name, value);
    }

    public void addString(String name, String value) {
        message.addString(name, value);
    }

    /**
     * The length argument is passed through unchanged; the wrapper does not check it against
     * bytes.length.
     */
    public void addBytes(String name, byte[] bytes, int length) {
        message.addBytes(name, bytes, length);
    }

    public void setByte(String name, byte value) {
        message.setByte(name, value);
    }

    public void setShort(String name, short value) {
        message.setShort(name, value);
    }

    public void setInt(String name, int value) {
        message.setInt(name, value);
    }

    public void setFloat(String name, float value) {
        message.setFloat(name, value);
    }

    public void setDouble(String name, double value) {
        message.setDouble(name, value);
    }

    public void setString(String name, String value) {
        message.setString(name, value);
    }

    public void setBytes(String name, byte[] bytes, int length) {
        message.setBytes(name, bytes, length);
    }

    /**
     * Index-based setters pass the index through unchanged, so range handling is left to the
     * service.
     */
    public void setByteItem(String name, int index, byte value) {
        message.setByteItem(name, index, value);
    }

    public void setShortItem(String name, int index, short value) {
        message.setShortItem(name, index, value);
    }

    public void setIntItem(String name, int index, int value) {
        message.setIntItem(name, index, value);
    }

    public void setFloatItem(String name, int index, float value) {
        message.setFloatItem(name, index, value);
    }

    public void setDoubleItem(String name, int index, double value) {
        message.setDoubleItem(name, index, value);
    }

    public void setStringItem(String name, int index, String value) {
        message.setStringItem(name, index, value);
    }

    public void setBytesItem(String name, int index, byte[] bytes, int length) {
        message.setBytesItem(name, index, bytes, length);
    }

    /**
     * The synchronized modifier only excludes concurrent calls to this method and deleteItem on
     * the same wrapper; the unsynchronized forwarders can still run alongside them.
     */
    public synchronized int getOccurrenceCount(String name) {
        return message.getOccurrenceCount(name);
    }

    /**
     * Each Def getter hands its default to the service, which returns it in place of a missing
     * value.
     */
    public byte getByteDef(String name, byte defaultValue) {
        return message.getByteDef(name, defaultValue);
    }

    public short getShortDef(String name, short defaultValue) {
        return message.getShortDef(name, defaultValue);
    }

    public int getIntDef(String name, int defaultValue) {
        return message.getIntDef(name, defaultValue);
    }

    public float getFloatDef(String name, float defaultValue) {
        return message.getFloatDef(name, defaultValue);
    }

    public double getDoubleDef(String name, double defaultValue) {
        return message.getDoubleDef(name, defaultValue);
    }

    public String getStringDef(String name, String defaultValue) {
        return message.getStringDef(name, defaultValue);
    }

    public byte[] getBytesDef(String name, byte[] defaultValue) {
        return message.getBytesDef(name, defaultValue);
    }

    /**
     * Item getters forward the index as given; a negative or too-large index is left to the
     * service to handle.
     */
    public byte getByteItemDef(String name, int index, byte defaultValue) {
        return message.getByteItemDef(name, index, defaultValue);
    }

    public short getShortItemDef(String name, int index, short defaultValue) {
        return message.getShortItemDef(name, index, defaultValue);
    }

    public int getIntItemDef(String name, int index, int defaultValue) {
        return message.getIntItemDef(name, index, defaultValue);
    }

    public float getFloatItemDef(String name, int index, float defaultValue) {
        return message.getFloatItemDef(name, index, defaultValue);
    }

    public double getDoubleItemDef(String name, int index, double defaultValue) {
        return message.getDoubleItemDef(name, index, defaultValue);
    }

    public String getStringItemDef(String name, int index, String defaultValue) {
        return message.getStringItemDef(name, index, defaultValue);
    }

    public byte[] getBytesItemDef(String name, int index, byte[] defaultValue) {
        return message.getBytesItemDef(name, index, defaultValue);
    }

    public void delete(String name) {
        message.delete(name);
    }

    /**
     * Synchronized like getOccurrenceCount, so a count read and an item delete through this
     * wrapper do not interleave.
     */
    public synchronized void deleteItem(String name, int index) {
        message.deleteItem(name, index);
    }

    /**
     * Delegates so the text shows the service's own contents rather than this wrapper's identity.
     */
    public String toString() {
        return message.toString();
    }
}
