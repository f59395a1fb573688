// Stand-in for WebLogic's weblogic.security.spi.ApplicationRemovalException (checked exception of the SPI); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public class ApplicationRemovalException extends Exception {
	public ApplicationRemovalException(String msg) {
		super(msg);
	}

	public ApplicationRemovalException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
