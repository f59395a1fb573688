/*
 * Holder for four lists that choose which attributes and properties an XML export includes or
 * excludes; the lists are stored as given and not copied, so later changes by the caller show
 * through.
 */
package mellano.uamsimpl.shared.obj.xml;

import java.util.List;

/**
 * The attribute and property names (upper case) to include in or exclude from an XML export.
 */
public class Object2XmlContext {
	protected List includeAttributes;
	protected List excludeAttributes;
	protected List includeProperties;
	protected List excludeProperties;

	/**
	 * The constructor does not check its arguments, so any of the lists may be null.
	 */
	public Object2XmlContext(List includeAttributes, List excludeAttributes, List includeProperties, List excludeProperties) {
		this.includeAttributes = includeAttributes;
		this.excludeAttributes = excludeAttributes;
		this.includeProperties = includeProperties;
		this.excludeProperties = excludeProperties;
	}

	public List getIncludeAttributes() {
		return includeAttributes;
	}

	public List getExcludeAttribures() {
		return excludeAttributes;
	}

	public List getIncludeProperties() {
		return includeProperties;
	}

	public List getExcludeProperties() {
		return excludeProperties;
	}
}
