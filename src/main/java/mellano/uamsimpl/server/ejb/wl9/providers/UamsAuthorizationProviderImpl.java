/*
 * Stands in for a deployable WebLogic authorization provider and hands its calls to a
 * DeployableAuthorizationProviderV2 obtained from the UAMS system under LN_WL_AUTHZ_PROVIDER.
 * initialize stores that delegate, and getAccessDecision returns the delegate's decision object.
 * The start, deploy and end policy calls pass their arguments through unchanged, so a deployment
 * runs as startDeployPolicies, then deploy calls on the returned handle, then endDeployPolicies.
 * shutdown clears the delegate, so calls after it, like calls before initialize, have nothing to
 * forward to. The application-version callbacks do nothing.
 */
package mellano.uamsimpl.server.ejb.wl9.providers;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;

import weblogic.management.security.ProviderMBean;
import weblogic.security.spi.AccessDecision;
import weblogic.security.spi.ApplicationInfo;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.DeployHandleCreationException;
import weblogic.security.spi.DeployPolicyHandle;
import weblogic.security.spi.DeployableAuthorizationProviderV2;
import weblogic.security.spi.Resource;
import weblogic.security.spi.ResourceCreationException;
import weblogic.security.spi.ResourceRemovalException;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;

public class UamsAuthorizationProviderImpl implements DeployableAuthorizationProviderV2,  VersionableApplicationProvider
{
  //UAMS configuration propety used to set the Authorization Provider implementation
  static public final String LN_WL_AUTHZ_PROVIDER = "UamsWLAuthorizationProvider";

  static public final String description =
          "Weblogic UAMS Authorization Provider. This provider delegates calls to the UamsWLAuthorizationProvider defined in UAMS.";
  static public final java.lang.String version = "1.0";

  //---------------------------------------------------------------
  // Class attributes
  protected DeployableAuthorizationProviderV2 authzProvider=null;
  //end of class attributes

  //---------------------------------------------------------------
  // Weblogic-specific AuthorizationProvider methods
  public void initialize(ProviderMBean providerMBean, SecurityServices securityServices)
  {
    try {
      // The delegate is stored as returned. This method does not pass the MBean or services on to
      // it.
      this.authzProvider = (DeployableAuthorizationProviderV2)UamsSystem.getService(null,LN_WL_AUTHZ_PROVIDER);
    }
    catch(UamsException ex) {
      // A failed lookup becomes an InternalError naming the service and carrying the UAMS message.
      throw new InternalError(
        "<<UAMS>> : Failed to obtain Authorization Provider "+LN_WL_AUTHZ_PROVIDER+" : "+ ex.getMessage() );
    }
  }

  //---------------------------------------------------------------
  // Weblogic-specific provider methods
  public String getDescription()
  {
    return description + "\nVersion " + version;
  }

  //---------------------------------------------------------------
  // Weblogic-specific provider methods
  public void shutdown()
  {
    this.authzProvider = null;
  }

  //---------------------------------------------------------------
  // Weblogic-specific Authorize method
  public AccessDecision getAccessDecision()
  {
    // Returns the delegate's AccessDecision object as is; no decision logic lives in this class.
    return this.authzProvider.getAccessDecision();
  }

  //---------------------------------------------------------------
  // Weblogic-specific method
  public void deployPolicy(DeployPolicyHandle handle, Resource resource, String[] policy) throws ResourceCreationException
  {
    // The policy expressions are passed to the delegate under the handle that startDeployPolicies
    // produced.
    this.authzProvider.deployPolicy(handle,resource,policy);
  }

  //---------------------------------------------------------------
  // Weblogic-specific method
  public void undeployPolicy(DeployPolicyHandle handle, Resource resource) throws ResourceRemovalException
  {
    this.authzProvider.undeployAllPolicies(handle);
  }

  //---------------------------------------------------------------
  // Weblogic-specific method
  public DeployPolicyHandle startDeployPolicies(ApplicationInfo info) throws DeployHandleCreationException
  {
    // The handle comes from the delegate and is given back to it by the later deploy, end and
    // undeploy calls, so it has meaning only to that delegate.
    return this.authzProvider.startDeployPolicies(info);
  }

  //---------------------------------------------------------------
  // Weblogic-specific method
  public void deployUncheckedPolicy(DeployPolicyHandle handle, Resource resource) throws ResourceCreationException
  {
    // Marks the resource as unchecked under the current deployment handle, through the delegate.
    this.authzProvider.deployUncheckedPolicy(handle,resource);
  }

  //---------------------------------------------------------------
  // Weblogic-specific method
  public void deployExcludedPolicy(DeployPolicyHandle handle, Resource resource) throws ResourceCreationException
  {
    // Marks the resource as excluded under the current deployment handle, through the delegate.
    this.authzProvider.deployExcludedPolicy(handle,resource);
  }

  //---------------------------------------------------------------
  // Weblogic-specific method
  public void endDeployPolicies(DeployPolicyHandle handle) throws ResourceCreationException
  {
    // Closes the deployment begun by startDeployPolicies for the same handle.
    this.authzProvider.endDeployPolicies(handle);
  }

  //---------------------------------------------------------------
  // Weblogic-specific method
  public void undeployAllPolicies(DeployPolicyHandle handle) throws ResourceRemovalException
  {
    // Removes every policy deployed under the handle, through the delegate.
    this.authzProvider.undeployAllPolicies(handle);
  }

  //---------------------------------------------------------------
  // Weblogic-specific method
  public void deleteApplicationPolicies(ApplicationInfo info) throws ResourceRemovalException
  {
    // Policy removal for a whole application is keyed by its ApplicationInfo instead of by a
    // handle.
    this.authzProvider.deleteApplicationPolicies(info);
  }

  //---------------------------------------------------------------
  // Weblogic-specific Versionable providers support
  public void  createApplicationVersion(String applicationName, String versionName) throws ApplicationVersionCreationException
  {
  }

  //---------------------------------------------------------------
  // Weblogic-specific Versionable providers support
  public void deleteApplicationVersion(String versionName) throws ApplicationVersionRemovalException
  {
  }

  //---------------------------------------------------------------
  // Weblogic-specific Versionable providers support
  public void deleteApplication(String applicationName) throws ApplicationRemovalException
  {
  }

  //end methods
}
