// Stand-in for the Spread Toolkit Java client (spread.SpreadException); the client library is not served.
package spread;

public class SpreadException extends Exception {
	public SpreadException(String msg) {
		super(msg);
	}
}
