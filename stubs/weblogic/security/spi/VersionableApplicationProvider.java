// Stand-in for WebLogic's weblogic.security.spi.VersionableApplicationProvider (application version events); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public interface VersionableApplicationProvider {
	void createApplicationVersion(String applicationName, String versionName) throws ApplicationVersionCreationException;

	void deleteApplicationVersion(String versionName) throws ApplicationVersionRemovalException;

	void deleteApplication(String applicationName) throws ApplicationRemovalException;
}
