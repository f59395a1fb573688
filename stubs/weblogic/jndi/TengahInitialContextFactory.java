// Stand-in for WebLogic's older JNDI client factory name (weblogic.jndi.TengahInitialContextFactory),
// the same factory as weblogic.jndi.WLInitialContextFactory: one in-process naming tree.
package weblogic.jndi;

public class TengahInitialContextFactory extends WLInitialContextFactory {
}
