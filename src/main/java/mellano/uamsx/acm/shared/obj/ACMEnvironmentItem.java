package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsObject;
import mellano.uams.UamsPropertiesOwner;

/**
 * An environment item: a connection or parameter set for an application (its scope).
 */
public interface ACMEnvironmentItem extends UamsObject, UamsPropertiesOwner
{
	public String getScope();
	public void setScope(String scope);
	public String getType();
	public void setType(String type);
}
