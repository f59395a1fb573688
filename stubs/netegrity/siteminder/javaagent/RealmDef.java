// Stand-in for the SiteMinder agent API class netegrity.siteminder.javaagent.RealmDef (see AgentAPI).
package netegrity.siteminder.javaagent;

public class RealmDef {
}
