// Stand-in for WebLogic's weblogic.security.service.ContextHandler (name/value context of a
// security request); WebLogic is not served. Members the project calls only.
package weblogic.security.service;

public interface ContextHandler {
	String[] getNames();

	ContextElement[] getValues(String[] names);

	Object getValue(String name);
}
