// Stand-in for WebLogic's weblogic.security.service.ContextElement (one name/value of a
// ContextHandler); WebLogic is not served. Members the project calls only.
package weblogic.security.service;

public class ContextElement {
	private final String name;
	private final Object value;

	public ContextElement(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
