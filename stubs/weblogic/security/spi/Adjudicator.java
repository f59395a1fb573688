// Stand-in for WebLogic's weblogic.security.spi.Adjudicator (combines the access decisions of several authorization providers); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public interface Adjudicator {
	void initialize(String[] accessDecisionClassNames);

	boolean adjudicate(Result[] results);
}
