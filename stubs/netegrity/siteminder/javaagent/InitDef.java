// Stand-in for the SiteMinder agent API class netegrity.siteminder.javaagent.InitDef (see AgentAPI).
package netegrity.siteminder.javaagent;

public class InitDef {
	String agentName, sharedSecret;
	ServerDef server;

	public InitDef(String agentName, String sharedSecret, boolean failover, ServerDef server) {
		this.agentName = agentName;
		this.sharedSecret = sharedSecret;
		this.server = server;
	}
}
