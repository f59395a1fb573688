/*
 * Presents a WebLogic adjudication provider whose work is done by an implementation looked up from
 * the UAMS system under the name in LN_WL_ADJUD_PROVIDER. initialize performs the lookup and
 * stores the result, and getAdjudicator then forwards to it. initialize therefore has to run
 * before getAdjudicator, and shutdown, which clears the stored reference, ends that use. The
 * application-version callbacks do nothing.
 */
package mellano.uamsimpl.server.ejb.wl9.providers;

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

public class UamsAdjudicationProviderImpl implements AdjudicationProvider, VersionableApplicationProvider
{
  //UAMS configuration propety used to set the Adjudication Provider implementation
  static public final String LN_WL_ADJUD_PROVIDER = "UamsWLAdjudicationProvider";

  static public final String description =
          "Weblogic UAMS Adjudication Provider. This provider delegates calls to the UamsWLAdjudicationProvider defined in UAMS.";
  static public final java.lang.String version = "1.0";

  //---------------------------------------------------------------
  // Class attributes
  protected AdjudicationProvider adjudicationProvider=null;
  //end of class attributes

  //---------------------------------------------------------------
  // Weblogic-specific AdjudicationProvider methods
  public void initialize(ProviderMBean providerMBean, SecurityServices securityServices)
  {
    try {
      // The service is fetched by name with a null first argument and cast to
      // AdjudicationProvider. A service of any other type fails the cast with a
      // ClassCastException, which the catch below does not handle.
      this.adjudicationProvider = (AdjudicationProvider)UamsSystem.getService(null,LN_WL_ADJUD_PROVIDER);
    }
    catch(UamsException ex) {
      // A UamsException from the lookup becomes an InternalError carrying the service name and the
      // UAMS message, so initialization cannot finish without a delegate.
      throw new InternalError(
        "<<UAMS>> : Failed to obtain Adjudication Provider "+LN_WL_ADJUD_PROVIDER+" : "+ ex.getMessage() );
    }
  }

  //---------------------------------------------------------------
  // Weblogic-specific provider methods
  public String getDescription()
  {
    // Joins the fixed description and version with a newline, so the text ends with the line
    // "Version 1.0".
    return description + "\nVersion " + version;
  }

  //---------------------------------------------------------------
  // Weblogic-specific Versionable providers support
  public void createApplicationVersion(String applicationName, String versionName) throws ApplicationVersionCreationException
  {
  }
  //---------------------------------------------------------------
  // Weblogic-specific provider methods
  public void shutdown()
  {
    // Only the local reference is dropped. After this, getAdjudicator has no delegate to call.
    this.adjudicationProvider = null;
  }

  //---------------------------------------------------------------
  // Weblogic-specific methods
  public Adjudicator getAdjudicator()
  {
    // Returns whatever adjudicator the delegate supplies. With no delegate set, before initialize
    // or after shutdown, the call fails with a NullPointerException.
    return adjudicationProvider.getAdjudicator();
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
