/*
 * Declares splitting a full object name into namespace and name and joining them back, plus
 * canonical-form conversion and a namespace relation test.
 */
package mellano.uams.obj;

import mellano.uams.UamsService;

/** Splits and joins full object names of the form namespace + delimiter + name. */
public interface UamsObjectNameHelper extends UamsService
{
	public String getRootNamespace();

	public String getObjectNamespace(String objectFullName);

	public String getObjectName(String objectFullName);

	public String getDefaultNamespaceNameDelimiter();

	/**
	 * The delimiter is looked up for each full name, beside a default one.
	 */
	public String getNamespaceNameDelimiter(String objectFullName);

	public String toCanonicalForm(String namespace);

	public String toCanonicalForm(String namespace_name, String object_name);

	public String fromCanonicalForm(String namespace);

	public int isRelatedNamespaces(String firstNamespaceName, String secondNamespaceName);
}
