// Stand-in for the SiteMinder agent API class netegrity.siteminder.javaagent.TokenDescriptor (see AgentAPI).
package netegrity.siteminder.javaagent;

public class TokenDescriptor {
	public int ver;
	public boolean bThirdParty;

	public TokenDescriptor(int ver, boolean bThirdParty) {
		this.ver = ver;
		this.bThirdParty = bThirdParty;
	}
}
