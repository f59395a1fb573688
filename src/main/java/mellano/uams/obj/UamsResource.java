package mellano.uams.obj;

import mellano.uams.UamsObject;
import mellano.uams.UamsPropertiesOwner;

/** A protected resource: a named object with a type, a parent resource and a policy name. */
public interface UamsResource extends UamsObject, UamsPropertiesOwner
{
	public String getType();

	public UamsResource getParentResource();

	public String getPolicy();

	public void setPolicy(String policyName);
}
