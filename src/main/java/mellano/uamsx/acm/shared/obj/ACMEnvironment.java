package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsObject;
import mellano.uams.UamsPropertiesOwner;

/**
 * A physical environment: the names of its items and its properties.
 */
public interface ACMEnvironment extends UamsObject, UamsPropertiesOwner
{
	public void addEnvItem(String envItem);
	public void removeEnvItem(String envItem);
	public boolean containsEnvItem(String envItem);
	public String[] getEnvItems();
	public void setEnvItems(String[] envItems);
}
