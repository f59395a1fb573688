// Stand-in for BEA Jolt's bea.jolt.pool.DataSet: the input of a session-pool call, name -> Vector of occurrences.
package bea.jolt.pool;

import java.util.Hashtable;
import java.util.Vector;

public class DataSet extends Hashtable {
	public void setValue(String name, Object value) { setValue(name, 0, value); }

	public synchronized void setValue(String name, int index, Object value) {
		Vector v = (Vector) get(name);
		if (v == null) put(name, v = new Vector());
		if (index >= v.size()) v.setSize(index + 1);
		v.set(index, value);
	}

	public Object getValue(String name, Object def) { return getValue(name, 0, def); }

	public Object getValue(String name, int index, Object def) {
		Vector v = (Vector) get(name);
		return (v == null || index < 0 || index >= v.size() || v.get(index) == null) ? def : v.get(index);
	}

	public int getCount(String name) { Vector v = (Vector) get(name); return v == null ? 0 : v.size(); }
}
