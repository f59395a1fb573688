// Stand-in for WebLogic's weblogic.security.spi.AdjudicationProvider (adjudication provider); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public interface AdjudicationProvider extends SecurityProvider {
	Adjudicator getAdjudicator();
}
