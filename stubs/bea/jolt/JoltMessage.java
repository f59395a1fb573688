// Stand-in for BEA Jolt's bea.jolt.JoltMessage: a field buffer, name -> Vector of occurrences.
package bea.jolt;

import java.util.Hashtable;
import java.util.Vector;

public class JoltMessage implements Message {
	protected Hashtable table = new Hashtable();

	public Hashtable getHashTable() { return table; }

	protected Object get(String n, int i, Object def) {
		Vector v = (Vector) table.get(n);
		return (v == null || i < 0 || i >= v.size() || v.get(i) == null) ? def : v.get(i);
	}
	protected void put(String n, int i, Object o) {
		Vector v = (Vector) table.get(n);
		if (v == null) table.put(n, v = new Vector());
		if (i >= v.size()) v.setSize(i + 1);
		v.set(i, o);
	}
	protected void add(String n, Object o) { put(n, getOccurrenceCount(n), o); }
	protected static byte[] copy(byte[] b, int len) { byte[] r = new byte[len]; System.arraycopy(b, 0, r, 0, len); return r; }

	public void clear() { table.clear(); }
	public void addByte(String n, byte v) { add(n, new Byte(v)); }
	public void addShort(String n, short v) { add(n, new Short(v)); }
	public void addInt(String n, int v) { add(n, new Integer(v)); }
	public void addFloat(String n, float v) { add(n, new Float(v)); }
	public void addDouble(String n, double v) { add(n, new Double(v)); }
	public void addString(String n, String v) { add(n, v); }
	public void addBytes(String n, byte[] b, int len) { add(n, copy(b, len)); }
	public void setByte(String n, byte v) { put(n, 0, new Byte(v)); }
	public void setShort(String n, short v) { put(n, 0, new Short(v)); }
	public void setInt(String n, int v) { put(n, 0, new Integer(v)); }
	public void setFloat(String n, float v) { put(n, 0, new Float(v)); }
	public void setDouble(String n, double v) { put(n, 0, new Double(v)); }
	public void setString(String n, String v) { put(n, 0, v); }
	public void setBytes(String n, byte[] b, int len) { put(n, 0, copy(b, len)); }
	public void setByteItem(String n, int i, byte v) { put(n, i, new Byte(v)); }
	public void setShortItem(String n, int i, short v) { put(n, i, new Short(v)); }
	public void setIntItem(String n, int i, int v) { put(n, i, new Integer(v)); }
	public void setFloatItem(String n, int i, float v) { put(n, i, new Float(v)); }
	public void setDoubleItem(String n, int i, double v) { put(n, i, new Double(v)); }
	public void setStringItem(String n, int i, String v) { put(n, i, v); }
	public void setBytesItem(String n, int i, byte[] b, int len) { put(n, i, copy(b, len)); }
	public int getOccurrenceCount(String n) { Vector v = (Vector) table.get(n); return v == null ? 0 : v.size(); }
	public byte getByteDef(String n, byte d) { return getByteItemDef(n, 0, d); }
	public short getShortDef(String n, short d) { return getShortItemDef(n, 0, d); }
	public int getIntDef(String n, int d) { return getIntItemDef(n, 0, d); }
	public float getFloatDef(String n, float d) { return getFloatItemDef(n, 0, d); }
	public double getDoubleDef(String n, double d) { return getDoubleItemDef(n, 0, d); }
	public String getStringDef(String n, String d) { return getStringItemDef(n, 0, d); }
	public byte[] getBytesDef(String n, byte[] d) { return getBytesItemDef(n, 0, d); }
	public byte getByteItemDef(String n, int i, byte d) { return ((Number) get(n, i, new Byte(d))).byteValue(); }
	public short getShortItemDef(String n, int i, short d) { return ((Number) get(n, i, new Short(d))).shortValue(); }
	public int getIntItemDef(String n, int i, int d) { return ((Number) get(n, i, new Integer(d))).intValue(); }
	public float getFloatItemDef(String n, int i, float d) { return ((Number) get(n, i, new Float(d))).floatValue(); }
	public double getDoubleItemDef(String n, int i, double d) { return ((Number) get(n, i, new Double(d))).doubleValue(); }
	public String getStringItemDef(String n, int i, String d) { Object o = get(n, i, d); return o == null ? null : o.toString(); }
	public byte[] getBytesItemDef(String n, int i, byte[] d) { return (byte[]) get(n, i, d); }
	public void delete(String n) { table.remove(n); }
	public void deleteItem(String n, int i) { Vector v = (Vector) table.get(n); if (v != null && i >= 0 && i < v.size()) v.remove(i); }
	public String toString() { return table.toString(); }
}
