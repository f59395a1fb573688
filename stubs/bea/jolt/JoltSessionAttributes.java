// Stand-in for BEA Jolt's bea.jolt.JoltSessionAttributes: connection attributes (APPADDRESS "//host:port", IDLETIMEOUT s).
package bea.jolt;

import java.util.Hashtable;

public class JoltSessionAttributes {
	Hashtable attrs = new Hashtable();

	public void setString(String name, String value) { attrs.put(name, value); }
	public void setInt(String name, int value) { attrs.put(name, new Integer(value)); }
	public String getString(String name) { Object o = attrs.get(name); return o == null ? null : o.toString(); }
	public int getInt(String name, int def) { Object o = attrs.get(name); return o instanceof Integer ? ((Integer) o).intValue() : def; }
}
