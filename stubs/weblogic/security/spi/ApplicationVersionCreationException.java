// Stand-in for WebLogic's weblogic.security.spi.ApplicationVersionCreationException (checked exception of the SPI); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public class ApplicationVersionCreationException extends Exception {
	public ApplicationVersionCreationException(String msg) {
		super(msg);
	}

	public ApplicationVersionCreationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
