// Stand-in for the Spread Toolkit Java client (spread.SpreadGroup): joins and leaves a group through its connection.
package spread;

public class SpreadGroup {
	private SpreadConnection connection;
	private String name;

	public void join(SpreadConnection connection, String name) throws SpreadException {
		connection.send("J", name, null);
		this.connection = connection;
		this.name = name;
	}

	public void leave() throws SpreadException {
		if (connection == null)
			throw new SpreadException("not joined");
		connection.send("L", name, null);
		connection = null;
	}

	public String toString() {
		return name;
	}
}
