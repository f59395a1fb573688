// Stand-in for WebLogic's weblogic.security.spi.ApplicationVersionRemovalException (checked exception of the SPI); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public class ApplicationVersionRemovalException extends Exception {
	public ApplicationVersionRemovalException(String msg) {
		super(msg);
	}

	public ApplicationVersionRemovalException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
