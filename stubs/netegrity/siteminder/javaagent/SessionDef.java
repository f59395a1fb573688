// Stand-in for the SiteMinder agent API class netegrity.siteminder.javaagent.SessionDef (see AgentAPI).
package netegrity.siteminder.javaagent;

public class SessionDef {
	public String id;
	public String spec;
}
