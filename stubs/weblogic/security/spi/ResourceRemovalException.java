// Stand-in for WebLogic's weblogic.security.spi.ResourceRemovalException (checked exception of the SPI); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public class ResourceRemovalException extends Exception {
	public ResourceRemovalException(String msg) {
		super(msg);
	}

	public ResourceRemovalException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
