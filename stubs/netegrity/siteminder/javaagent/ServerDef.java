// Stand-in for the SiteMinder agent API class netegrity.siteminder.javaagent.ServerDef (see AgentAPI).
package netegrity.siteminder.javaagent;

public class ServerDef {
	public String serverIpAddress;
	public int connectionMin, connectionMax, connectionStep, timeout;
	public int authorizationPort, authenticationPort, accountingPort;
}
