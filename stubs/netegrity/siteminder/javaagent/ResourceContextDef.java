// Stand-in for the SiteMinder agent API class netegrity.siteminder.javaagent.ResourceContextDef (see AgentAPI).
package netegrity.siteminder.javaagent;

public class ResourceContextDef {
	public String agent, server, resource, action;

	public ResourceContextDef(String agent, String server, String resource, String action) {
		this.agent = agent;
		this.server = server;
		this.resource = resource;
		this.action = action;
	}
}
