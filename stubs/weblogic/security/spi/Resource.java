// Stand-in for WebLogic's weblogic.security.spi.Resource (a resource the server protects); WebLogic is not served.
// Members the project calls only.
package weblogic.security.spi;

public interface Resource {
	String getType();

	long getID();

	String[] getKeys();

	String[] getValues();

	Resource getParentResource();
}
