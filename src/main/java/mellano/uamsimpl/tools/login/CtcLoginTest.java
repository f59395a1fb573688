/*
 * Command-line check of a credential-based direct login. It gets the UamsCredLogin service and
 * logs in with a user name, an application id, an environment and an optional file. It then prints
 * the ticket and logs out with it. Every path ends in System.exit(0), including the usage message
 * and a failed login.
 */
package mellano.uamsimpl.tools.login;

import mellano.uams.UamsSystem;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uamsimpl.client.login.direct.CredDirectLoginService;

import java.io.File;

public class CtcLoginTest {
	public CtcLoginTest() {
	}

	public static void main(String[] args) throws Exception {
		System.out.println("Start Test");
		if (args.length < 3) {
			System.out.println("Usage: username appId Env [ctcFile]");
			System.exit(0);
		}
		CredDirectLoginService cdls = (CredDirectLoginService) UamsSystem
				.getService(null, "UamsCredLogin");

		String username = args[0];
		String appId = args[1];
		String env = args[2];
		// ctcFile stays null when no fourth argument is given, and login receives that null.
		File ctcFile = null;
		if (args.length > 3) {
			ctcFile = new File(args[3]);
		}
		UamsDirectLoginContext ctx = cdls.login(username, ctcFile, appId, env);
		// status 1 means the login passed
		if (ctx.getStatus() != 1) {
			System.out.println("login failed: status " + ctx.getStatus());
			System.out.println(ctx.getErrorMessage());
			System.exit(0);
		}
		String ticket = ctx.getTicket();
		System.out.println(ticket);
		// logout takes the ticket from this login, so it runs only after a status of 1.
		cdls.logout(ticket);
		System.out.println("End Test");
		System.exit(0);

	}
}
