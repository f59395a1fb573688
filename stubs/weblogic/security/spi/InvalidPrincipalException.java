// Stand-in for WebLogic's weblogic.security.spi.InvalidPrincipalException (checked exception of the SPI); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public class InvalidPrincipalException extends Exception {
	public InvalidPrincipalException(String msg) {
		super(msg);
	}

	public InvalidPrincipalException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
