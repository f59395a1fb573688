// Stand-in for WebLogic's weblogic.net.http.HttpsURLConnection (the https connection class of the
// WebLogic client runtime, not on Maven Central). Used by URLObjectConnModule when server.type=WL.
package weblogic.net.http;

import java.net.URL;

public abstract class HttpsURLConnection extends javax.net.ssl.HttpsURLConnection {
    protected HttpsURLConnection(URL url) {
        super(url);
    }
}
