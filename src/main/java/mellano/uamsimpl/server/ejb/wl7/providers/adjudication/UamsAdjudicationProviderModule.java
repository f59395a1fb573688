/*
 * Builds the adjudication service that the UAMS framework hands to the WebLogic adjudication
 * provider, and combines the PERMIT, DENY and ABSTAIN results of several access decisions into one
 * boolean. init reads an integer strategy from the module properties into a module field.
 * createService returns the tracing variant of the inner provider. Because the inner classes are
 * non-static, every provider instance reads that field from its enclosing module at each call. The
 * tracing subclass wraps each step in entry and exit debug logs and leaves the results unchanged.
 */
package mellano.uamsimpl.server.ejb.wl7.providers.adjudication;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.utils.debug.DebugLog;
import mellano.uams.log.UamsLog;

import java.util.Hashtable;

import weblogic.management.security.ProviderMBean;
import weblogic.security.spi.AdjudicationProvider;
import weblogic.security.spi.Adjudicator;
import weblogic.security.spi.ApplicationRemovalException;
import weblogic.security.spi.ApplicationVersionCreationException;
import weblogic.security.spi.ApplicationVersionRemovalException;
import weblogic.security.spi.Result;
import weblogic.security.spi.SecurityServices;
import weblogic.security.spi.VersionableApplicationProvider;

/**
 * <P>Title: UamsAdjudicationProviderModule.</P> <P>Description: Class implements weblogic
 * AdjudicationProvider defined in UAMS module. It is instantiated by the UAMS and used by the
 * UamsAdjudicationProviderImpl that delegates the actual process.</P>
 *
 * <P>The adjudication process receives a list of Result objects, each containing a decision
 * made by a different access decision.</P>
 *
 * <P>This implementation supports three adjudication strategies:
 * <UL>
 * <LI>OR - PERMIT if any result is PERMIT
 * <LI>AND - DENY if any result is DENY, otherwise PERMIT if at least one result is PERMIT
 * <LI>FIRST - the first result which is not ABSTAIN decides
 * </UL>
 * The default strategy is OR.</P>
 */
public class UamsAdjudicationProviderModule
  extends
  UamsAbstractModule
{
  /** Name of the adjudication strategy property. */
  public static final String PN_ADJUDICATION_STRATEGY = "adjudication.strategy";

  /**
   * These values are what the adjudication.strategy property must hold: 0 selects OR, 1 selects
   * AND and 2 selects FIRST.
   */
  public static final int OR_STRATEGY = 0;
  public static final int AND_STRATEGY = 1;
  public static final int FIRST_STRATEGY = 2;

  /**
   * Starts as OR, so a module whose init has not run yet still adjudicates with the OR rule.
   */
  protected int adjudicationStrategy = OR_STRATEGY;

  /**
   * Initiation method. Reads the adjudication strategy from the module properties.
   */
  public void init(
    UamsModuleManagmentContext ctx,
    UamsConfigProperties properties
  )
  throws UamsOperationException
  {
    // The superclass init runs first, so base module setup is complete before the strategy is
    // read.
    super.init(ctx, properties);

    // OR_STRATEGY is passed as the fallback value to the property lookup.
    adjudicationStrategy =
      properties.getInt(PN_ADJUDICATION_STRATEGY, OR_STRATEGY);
  }

  /**
   * Termination method.
   */
  public void terminate()
  throws UamsOperationException
  {
    super.terminate();
  }

  /**
   * Create service instance.
   *
   * @return the service instance.
   */
  protected UamsService createService()
  throws UamsOperationException
  {
    // Returns the tracing subclass, so debug logging is available for every call made through this
    // module.
    return new
      TraceAdjudicationProviderImpl();
  }

  /**
   * Implementation of weblogic AdjudicationProvider.
   */
  protected
    class AdjudicationProviderImpl
    implements
    AdjudicationProvider,
    Adjudicator,
    VersionableApplicationProvider,
    UamsService
  {
    /**
     * Returns this object as the Adjudicator.
     */
    public Adjudicator getAdjudicator()
    {
      // The provider and its adjudicator are the same object, so both read the strategy from the
      // same enclosing module.
      return this;
    }

    /**
     * Adjudicates the results according to the configured strategy.
     */
    public boolean adjudicate(Result[] results)
    {
      // The strategy is read on every call, so a new value set by init applies to the next
      // adjudication.
      switch (adjudicationStrategy)
      {
        case OR_STRATEGY:
          return orAdjudicate(results);

        case AND_STRATEGY:
          return andAdjudicate(results);

        case FIRST_STRATEGY:
          return firstAdjudicate(results);

        default:
          // Any strategy value other than 0, 1 or 2 makes every adjudication return false.
          return false;
      }
    }

    /**
     * OR rule: the first PERMIT ends the loop with true, and any other result is ignored. For
     * example, [DENY, PERMIT] gives true, and an empty array gives false.
     */
    protected boolean orAdjudicate(Result[] results)
    {
      boolean adjudication = false;
      for (int i = 0; i < results.length; i++)
      {
        Result result = results[i];

        if (result.equals(Result.PERMIT))
        {
          adjudication = true;
          break;
        }
      }

      return adjudication;
    }

    /**
     * AND rule: a DENY ends the loop with false, a PERMIT sets true, and an ABSTAIN leaves the
     * value unchanged. For example, [PERMIT, ABSTAIN] gives true, [PERMIT, DENY] gives false, and
     * [ABSTAIN] or an empty array gives false.
     */
    protected boolean andAdjudicate(Result[] results)
    {
      boolean adjudication = false;
      for (int i = 0; i < results.length; i++)
      {
        Result result = results[i];

        // The break is needed because a later PERMIT would otherwise overwrite an earlier DENY.
        if (result.equals(Result.DENY))
        {
          adjudication = false;
          break;
        }
        else if (result.equals(Result.PERMIT))
        {
          adjudication = true;
        }
      }

      return adjudication;
    }

    /**
     * FIRST rule: the first result that is not ABSTAIN decides. For example, [ABSTAIN, DENY,
     * PERMIT] gives false, [ABSTAIN, PERMIT, DENY] gives true, and a list made only of ABSTAIN
     * results gives false.
     */
    protected boolean firstAdjudicate(Result[] results)
    {
      boolean adjudication = false;
      for (int i = 0; i < results.length; i++)
      {
        Result result = results[i];

        if (result.equals(Result.DENY))
        {
          adjudication = false;
          break;
        }
        else if (result.equals(Result.PERMIT))
        {
          adjudication = true;
          break;
        }
      }

      return adjudication;
    }

    /**
     * UamsService interface
     */
    public void initialize(String accessDecisionClassNames[])
    {
    }

    /**
     * WL ProviderMBean interface
     */
    public void initialize(ProviderMBean providerMBean, SecurityServices securityServices)
    {
    }

    public String getDescription()
    {
      return null;
    }

    public void shutdown()
    {
    }

    /**********************************
     * VERSIONABLE APPLICATION PROVIDER
     **********************************/
    public void createApplicationVersion(String applName, String versionName)
    throws ApplicationVersionCreationException
    {
    }

    /**
     * Version lifecycle calls are accepted and ignored, because this provider keeps no
     * per-application or per-version state.
     */
    public void deleteApplicationVersion(String versionName)
    throws ApplicationVersionRemovalException
    {
    }

    public void deleteApplication(String versionName)
    throws ApplicationRemovalException
    {
    }
  }

  /**
   * Adds debug tracing around adjudicate and each strategy method, and delegates the decision
   * itself to the superclass.
   */
  protected class TraceAdjudicationProviderImpl
    extends
    AdjudicationProviderImpl
  {
    protected TraceAdjudicationProviderImpl()
    {
    }

    public boolean adjudicate(Result[] results)
    {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
      {
        Hashtable params = new Hashtable();
        // The cast to Object gives both branches of the conditional a common type. The "null"
        // string is used because Hashtable rejects null values.
        params.put("results", results == null ? "null" : (Object) results);

        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
      }

      // super.adjudicate dispatches to the overridden strategy methods below, so one call logs two
      // nested entry and exit pairs.
      boolean returnObject = super.adjudicate(results);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
      {
        Hashtable params = new Hashtable();
        // The primitive result is wrapped in a Boolean because a Hashtable stores only objects.
        params.put("returnObject", new Boolean(returnObject));

        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
      }

      return returnObject;
    }

    protected boolean andAdjudicate(Result[] results)
    {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
      {
        Hashtable params = new Hashtable();
        params.put("results", results == null ? "null" : (Object) results);

        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
      }

      boolean returnObject = super.andAdjudicate(results);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
      {
        Hashtable params = new Hashtable();
        params.put("returnObject", new Boolean(returnObject));

        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
      }

      return returnObject;
    }

    protected boolean orAdjudicate(Result[] results)
    {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
      {
        Hashtable params = new Hashtable();
        params.put("results", results == null ? "null" : (Object) results);

        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
      }

      boolean returnObject = super.orAdjudicate(results);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
      {
        Hashtable params = new Hashtable();
        params.put("returnObject", new Boolean(returnObject));

        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
      }

      return returnObject;
    }

    protected boolean firstAdjudicate(Result[] results)
    {
      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
      {
        Hashtable params = new Hashtable();
        params.put("results", results == null ? "null" : (Object) results);

        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method entry", params);
      }

      boolean returnObject = super.firstAdjudicate(results);

      if (DebugLog.isLoggable(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY))
      {
        Hashtable params = new Hashtable();
        params.put("returnObject", new Boolean(returnObject));

        DebugLog.log(UamsLog.S_UAMS_DEBUG, UamsLog.F_UAMS_CONNECTIVITY, "method exit", params);
      }

      return returnObject;
    }
  }
}
