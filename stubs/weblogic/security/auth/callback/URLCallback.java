// Stand-in for WebLogic's weblogic.security.auth.callback.URLCallback (server URL asked of a
// JAAS callback handler); WebLogic is not on Maven Central. Members used by the project only.
package weblogic.security.auth.callback;

import javax.security.auth.callback.Callback;

public class URLCallback implements Callback {
	private String prompt;
	private String url;

	public URLCallback(String prompt) {
		this.prompt = prompt;
	}

	public String getPrompt() {
		return prompt;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}
}
