// Stand-in for WebLogic's weblogic.security.spi.RoleRemovalException (checked exception of the SPI); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public class RoleRemovalException extends Exception {
	public RoleRemovalException(String msg) {
		super(msg);
	}

	public RoleRemovalException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
