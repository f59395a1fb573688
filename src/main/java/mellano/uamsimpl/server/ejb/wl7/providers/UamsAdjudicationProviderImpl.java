package mellano.uamsimpl.server.ejb.wl7.providers;

import mellano.uams.UamsException;
import mellano.uams.UamsSystem;

import weblogic.management.security.ProviderMBean;
import weblogic.security.spi.AdjudicationProvider;
import weblogic.security.spi.Adjudicator;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;

/**
 * <P>Title: UamsAdjudicationProviderImpl.</P> <P>Description: class implements weblogic
 * AdjudicationProvider that delegates the work to an impl defined in Uams (Uams default
 * impl). The actual adjudication is done by the underlying provider.</P>
 */
public class UamsAdjudicationProviderImpl
  implements
  AdjudicationProvider,
  VersionableApplicationProvider
{
  /**
   * Logical service name looked up in UAMS; it has to match the name the delegate is registered
   * under there, or initialize fails.
   */
  public static final String LN_WL_ADJUD_PROVIDER = "UamsWLAdjudicationProvider";

  public static final String description =
    "Weblogic UAMS Adjudication Provider. This provider delegates calls to the " +
    "UamsWLAdjudicationProvider defined in UAMS.";
  public static final String version = "1.0";

  protected AdjudicationProvider adjudicationProvider = null;

  /**
   * Initializes the provider by obtaining the underlying adjudication provider from UAMS.
   */
  public void initialize(ProviderMBean providerMBean, SecurityServices securityServices)
  {
    try
    {
      // The delegate is used as returned and its own initialize is not called. A service of
      // another type fails the cast with a ClassCastException, which is not caught.
      adjudicationProvider =
        (
          AdjudicationProvider) UamsSystem.getService(null, LN_WL_ADJUD_PROVIDER
        );
    }
    catch (UamsException e)
    {
      // Raised as an Error so that catch blocks for Exception do not swallow it; only the message
      // of the UAMS exception is kept.
      throw new InternalError(
        "<<UAMS>> : Failed to obtain Adjudication Provider " +
        LN_WL_ADJUD_PROVIDER + " : " + e.getMessage()
      );
    }
  }

  /**
   * Returns a short description of the service provider.
   */
  public String getDescription()
  {
    return description + '\n' + "Version " + version;
  }

  /**
   * Instructs the provider to shut down by releasing the underlying provider.
   */
  public void shutdown()
  {
    // The delegate's own shutdown is not called. After this, getAdjudicator throws
    // NullPointerException until initialize runs again.
    adjudicationProvider = null;
  }

  /**
   * Returns the Adjudicator of the underlying provider.
   */
  public Adjudicator getAdjudicator()
  {
    return adjudicationProvider.getAdjudicator();
  }

  public void createApplicationVersion(String applName, String versionName)
  throws ApplicationVersionCreationException
  {
  }

  public void deleteApplication(String versionName)
  throws ApplicationRemovalException
  {
  }

  public void deleteApplicationVersion(String versionName)
  throws ApplicationVersionRemovalException
  {
  }
}
