// Stand-in for BEA Jolt's bea.jolt.JoltRemoteService: a named Tuxedo service called over a JoltSession.
// Setters fill the input buffer, getters read the output buffer of the last call.
package bea.jolt;

import java.util.Hashtable;

public class JoltRemoteService extends JoltMessage {
	private String name;
	private JoltSession session;
	private JoltMessage inputs = new JoltMessage();
	private JoltMessage outputs = new JoltMessage();

	public JoltRemoteService(String name, JoltSession session) {
		if (session == null) throw new IllegalArgumentException("No session");
		this.name = name;
		this.session = session;
		this.table = outputs.table;
	}

	public String getName() { return name; }
	public JoltMessage getInputs() { return inputs; }
	public JoltMessage getOutputs() { return outputs; }

	public void call(Object transaction) {
		try {
			Hashtable r = session.request("call", name, inputs.getHashTable());
			outputs.table.clear();
			outputs.table.putAll(r);
		} catch (java.io.IOException e) {
			throw new RuntimeException("Call of " + name + " failed: " + e);
		}
	}

	protected void put(String n, int i, Object o) { inputs.put(n, i, o); }
	public int getOccurrenceCount(String n) { return outputs.getOccurrenceCount(n); }
	protected void add(String n, Object o) { inputs.put(n, inputs.getOccurrenceCount(n), o); }
	public void clear() { inputs.clear(); outputs.clear(); }
}
