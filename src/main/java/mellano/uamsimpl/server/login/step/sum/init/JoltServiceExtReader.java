package mellano.uamsimpl.server.login.step.sum.init;

import mellano.uams.UamsException;
import mellano.uams.UamsProperties;
import mellano.uamsimpl.shared.jolt.JoltResult;

/**
 * Optional reader that takes further session properties from a Tuxedo service result.
 */
public interface JoltServiceExtReader {

    public void fillProperties(UamsProperties props, JoltResult result, String name, String pwd,
                               String env, String marketCode) throws UamsException;
}
