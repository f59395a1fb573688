// Stand-in for WebLogic's weblogic.security.spi.DeployHandleCreationException (checked exception of the SPI); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public class DeployHandleCreationException extends Exception {
	public DeployHandleCreationException(String msg) {
		super(msg);
	}

	public DeployHandleCreationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
