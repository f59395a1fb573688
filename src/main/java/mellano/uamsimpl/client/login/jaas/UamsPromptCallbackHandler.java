/*
 * Answers JAAS callbacks one at a time, in array order. Name, password and target callbacks get
 * either the constructor's fixed values or a line typed on stdin after the callback's own prompt
 * is printed to stderr. Text output callbacks are printed to stderr, and any other callback type
 * throws UnsupportedCallbackException. The prompt flag, which is cleared only by the
 * three-argument constructor, picks the source for all three values.
 */
package mellano.uamsimpl.client.login.jaas;

import mellano.uamsimpl.shared.login.jaas.TargetInputCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the name, password and target callbacks with the values given to the constructor, or,
 * without them, by prompting on stderr and reading a line from stdin.
 */
public class UamsPromptCallbackHandler implements CallbackHandler {

    /**
     * One reader over System.in serves every instance. It is created on the first prompt and
     * guarded by the class lock in readLine, so input already buffered is never split between
     * readers.
     */
    private static BufferedReader in = null;

    private boolean prompt = true;
    private String username = null;
    private String password = null;
    private String target = null;

    /** Prompts for every value. */
    public UamsPromptCallbackHandler() {
    }

    /** Answers with the given values. */
    public UamsPromptCallbackHandler(String pUsername, String pPassword, String pTarget) {
        // Fixed values are passed on as they are, so a null password leaves the PasswordCallback's
        // password null.
        prompt = false;
        username = pUsername;
        password = pPassword;
        target = pTarget;
    }

    /**
     * An unsupported callback throws partway through the loop, so callbacks before it are already
     * answered and later ones are left untouched.
     */
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (int i = 0; i < callbacks.length; i++) {
            handleCallback(callbacks[i]);
        }
    }

    /**
     * Handle an individual Callback.
     */
    protected void handleCallback(Callback cb) throws IOException, UnsupportedCallbackException {
        if (cb instanceof NameCallback) {
            NameCallback nc = (NameCallback) cb;
            nc.setName(prompt ? readLine(nc.getPrompt()) : username);
        } else if (cb instanceof PasswordCallback) {
            PasswordCallback pc = (PasswordCallback) cb;
            String pwd = prompt ? readLine(pc.getPrompt()) : password;
            // readLine returns null at the end of stdin, and that null is passed through instead
            // of calling toCharArray on it.
            pc.setPassword(pwd == null ? null : pwd.toCharArray());
        } else if (cb instanceof TargetInputCallback) {
            TargetInputCallback tc = (TargetInputCallback) cb;
            tc.setTarget(prompt ? readLine(tc.getPrompt()) : target);
        } else if (cb instanceof TextOutputCallback) {
            System.err.println(((TextOutputCallback) cb).getMessage());
        } else {
            throw new UnsupportedCallbackException(cb, "Unrecognized Callback");
        }
    }

    /**
     * Static and synchronized, so concurrent handlers do not interleave their prompts and reads.
     * The prompt is flushed before the blocking read so it shows before input is awaited.
     */
    protected static synchronized String readLine(String prompt) throws IOException {
        System.err.print(prompt);
        System.err.flush();
        if (in == null) {
            in = new BufferedReader(new InputStreamReader(System.in));
        }
        return in.readLine();
    }
}
