/*
 * JAAS callback that carries a prompt to the callback handler and takes back the target the
 * handler sets; the target stays null until setTarget is called.
 */
package mellano.uamsimpl.shared.login.jaas;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Asks for the login target, as NameCallback asks for the name.
 */
public class TargetInputCallback implements Callback, Serializable {

    private String prompt;
    private String target;

    public TargetInputCallback(String prompt) {
        // Every callback therefore has prompt text to show.
        if (prompt == null || prompt.length() == 0)
            throw new IllegalArgumentException();
        this.prompt = prompt;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
