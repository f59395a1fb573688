// Stand-in for WebLogic's weblogic.security.spi.ApplicationInfo (the application being deployed);
// WebLogic is not served. No member is called by the project.
package weblogic.security.spi;

public interface ApplicationInfo {
}
