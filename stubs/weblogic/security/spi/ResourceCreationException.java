// Stand-in for WebLogic's weblogic.security.spi.ResourceCreationException (checked exception of the SPI); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public class ResourceCreationException extends Exception {
	public ResourceCreationException(String msg) {
		super(msg);
	}

	public ResourceCreationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
