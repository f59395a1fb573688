// Stand-in for the SiteMinder agent API class netegrity.siteminder.javaagent.Attribute (see AgentAPI).
package netegrity.siteminder.javaagent;

public class Attribute {
	public int id;
	public byte[] value;

	public Attribute(int id, byte[] value) {
		this.id = id;
		this.value = value;
	}
}
