/*
 * JMX management interface of the server. Under the standard MBean naming rule, the two boolean
 * getters are the read-only attributes IsStarted and IsActivated. The start, stop, activate and
 * deactivate methods, for the whole server or for one named service, are operations that can fail
 * with security or operation exceptions.
 */
package mellano.uamsimpl.tools.admin.mm.jmx;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;

/**
 * Management interface of UamsServer.
 */
public interface UamsServerMBean {
  public boolean getIsStarted();
  public boolean getIsActivated();
  public void start() throws UamsSecurityException, UamsOperationException;
  public void stop() throws UamsSecurityException, UamsOperationException;
  public void activate() throws UamsSecurityException, UamsOperationException;
  public void deactivate() throws UamsSecurityException, UamsOperationException;
  public void activateService(String name) throws UamsSecurityException, UamsNotFoundException, UamsOperationException;
  public void deactivateService(String name) throws UamsSecurityException, UamsNotFoundException, UamsOperationException;
}
