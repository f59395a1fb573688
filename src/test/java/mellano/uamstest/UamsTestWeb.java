package mellano.uamstest;

import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/** Test support for web jobs: a free port, plain GETs, a browser with its own cookie jar, response bodies. */
public final class UamsTestWeb {
	private UamsTestWeb() {
	}

	public static int freePort() throws java.io.IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** GET without following redirects; the response is read. */
	public static HttpURLConnection get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setReadTimeout(20000);
		c.getResponseCode();
		return c;
	}

	public static String body(HttpURLConnection c) throws Exception {
		Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/** Sends a request (a form post when post is given) with the browser's cookies, following redirects; returns the last response. */
	public static HttpURLConnection open(CookieManager browser, String url, String post) throws Exception {
		while (true) {
			URL u = new URL(url);
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setInstanceFollowRedirects(false);
			c.setReadTimeout(20000);
			for (Map.Entry<String, List<String>> e : browser.get(u.toURI(), new HashMap<String, List<String>>()).entrySet())
				for (String v : e.getValue())
					c.addRequestProperty(e.getKey(), v);
			if (post != null) {
				c.setDoOutput(true);
				OutputStream o = c.getOutputStream();
				o.write(post.getBytes("UTF-8"));
				o.close();
			}
			int code = c.getResponseCode();
			browser.put(u.toURI(), c.getHeaderFields());
			if (code / 100 != 3)
				return c;
			url = new URL(u, c.getHeaderField("Location")).toString();
			post = null;
		}
	}
}
