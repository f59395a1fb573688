// Stand-in for the SiteMinder agent API class netegrity.siteminder.javaagent.UserCredentials (see AgentAPI).
package netegrity.siteminder.javaagent;

public class UserCredentials {
	public String name, password;

	public UserCredentials(String name, String password) {
		this.name = name;
		this.password = password;
	}
}
