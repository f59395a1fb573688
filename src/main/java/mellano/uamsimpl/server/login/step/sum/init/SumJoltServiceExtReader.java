package mellano.uamsimpl.server.login.step.sum.init;

import mellano.uams.UamsException;
import mellano.uams.UamsProperties;

import bea.jolt.JoltRemoteService;

/**
 * Optional reader that takes further session properties from a called Jolt remote service.
 */
public interface SumJoltServiceExtReader {

    public void fillProperties(UamsProperties props, JoltRemoteService service, String name, String pwd,
                               String env, String marketCode) throws UamsException;
}
