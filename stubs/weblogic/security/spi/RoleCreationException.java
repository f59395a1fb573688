// Stand-in for WebLogic's weblogic.security.spi.RoleCreationException (checked exception of the SPI); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public class RoleCreationException extends Exception {
	public RoleCreationException(String msg) {
		super(msg);
	}

	public RoleCreationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
