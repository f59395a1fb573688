/*
 * Console check that a login with a client token credential yields a ticket the encryption service
 * accepts for encryption. The five required arguments feed the credential login, and a non-1
 * status prints the error and exits. The ticket is printed, passed to encryptMsg with the message
 * bytes, and logged out in a finally block.
 */
package mellano.uamsimpl.tools.crypto;

import mellano.uams.UamsSystem;
import mellano.uams.crypto.UamsEncryptionService;
import mellano.uams.login.direct.UamsDirectLoginContext;
import mellano.uamsimpl.client.login.direct.CredDirectLoginService;

import java.io.File;

/**
 * Testing encryption with CTC: logs in with a client token credential
 * and encrypts the given message for the given resource.
 */
public class EncryptionWithCtcTest {
    public static void main(String[] args) throws Exception {
        System.out.println("Start Test");
        if (args.length < 5) {
            System.out.println("Usage: message resource username appId Env [ctcFile]");
            System.exit(0);
        }
        CredDirectLoginService cdls = (CredDirectLoginService)UamsSystem.getService(null, "UamsCredLogin");
        String message  = args[0];
        String resource = args[1];
        String username = args[2];
        String appId    = args[3];
        String env      = args[4];
        // The credential file is optional; without a sixth argument null is passed to login.
        File   ctcFile  = args.length > 5 ? new File(args[5]) : null;
        UamsDirectLoginContext ctx = cdls.login(username, ctcFile, appId, env);
        if (ctx.getStatus() != 1) {
            System.out.println("login failed: status " + ctx.getStatus());
            System.out.println(ctx.getErrorMessage());
            System.exit(0);
        }
        String ticket = ctx.getTicket();
        System.out.println(ticket);

        // A lookup failure here leaves main before the try is entered, so the finally logout
        // covers only the encrypt call.
        UamsEncryptionService crypto = (UamsEncryptionService)UamsSystem.getService(null, "UamsEncryptionService");
        try {
            // The message is turned into bytes with the platform default charset, and the service
            // returns the result as a String.
            String encrypted = crypto.encryptMsg(ticket, resource, message.getBytes());
            System.out.println("Encrypted = " + encrypted);
        } finally {
            cdls.logout(ticket);
        }
        System.out.println("End Test");
        // Exit ends the JVM at once instead of waiting for any remaining non-daemon threads.
        System.exit(0);
    }
}
