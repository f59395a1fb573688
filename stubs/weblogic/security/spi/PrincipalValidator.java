// Stand-in for WebLogic's weblogic.security.spi.PrincipalValidator (signs and validates the principals of an authentication provider); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

import java.security.Principal;

public interface PrincipalValidator {
	boolean validate(Principal principal) throws SecurityException;

	boolean sign(Principal principal);

	Class getPrincipalBaseClass();
}
