/*
 * Extends the prompting callback handler with WebLogic's URLCallback. A non-blank url field is
 * printed and used. Otherwise the callback's prompt goes to standard error and the answer is read
 * as one line from standard input. Every other callback type is passed to the parent handler.
 */
package mellano.uamsimpl.client.login.jaas.wl7;

import mellano.uamsimpl.client.login.jaas.UamsPromptCallbackHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.UnsupportedCallbackException;

import weblogic.security.auth.callback.URLCallback;

public class UamsWLCallbackHandler extends UamsPromptCallbackHandler  {

    /** private variables */
    private String url = null;

    /** Default constructor */
    public UamsWLCallbackHandler() {
        super();
    }

    public UamsWLCallbackHandler(String pUsername,
                               String pPassword,
                               String tTarget) {
        super(pUsername, pPassword, tTarget);
    }

    /**
     * Handle an individual Callback.
     *
     */
    protected void handleCallback(Callback cbToHandle)
        throws IOException, UnsupportedCallbackException {

        if (cbToHandle instanceof URLCallback) {
            URLCallback uc = (URLCallback)cbToHandle;
            // A url that is empty or only whitespace is treated like no url.
            if(url != null && !url.trim().equals("")) {
                System.out.println("url: " + url);
                uc.setURL(url);
            } else {
                System.err.print(uc.getPrompt());
                System.err.flush();
                uc.setURL((new BufferedReader(new InputStreamReader(System.in))).readLine());
            }
        } else {
            super.handleCallback(cbToHandle);
        }
    }
}
