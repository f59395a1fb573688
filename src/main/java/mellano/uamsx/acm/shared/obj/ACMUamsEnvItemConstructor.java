package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsx.acm.shared.obj.manage.impl.ACMUamsDefEnvItemUpdator;

/**
 * Description: Instances of this class construct an object of type
 * "{@link ACMEnvironmentItem}" in the UAMS system.
 * An updator of type "{@link ACMUamsDefEnvItemUpdator}" will be used
 * to set some of the object's properties.
 */
public class ACMUamsEnvItemConstructor
	implements UamsObjectConstructor
{
	public ACMUamsEnvItemConstructor()
	{
	}

	public UamsObject newObject(String name, UamsObjectSpec spec)
		throws UamsIllegalArgumentException, UamsException
	{
		// Blank or whitespace-only names are rejected; other names are used untrimmed.
		if (name == null || name.trim().equals(""))
			throw new UamsIllegalArgumentException(
				"Illegal environment item name.");

		if (name == null || name.trim().equals(""))
			throw new UamsIllegalArgumentException("Illegal user name.");
	
		ACMEnvironmentItem envItem = new ACMEnvironmentItemImpl(name);

		if (spec instanceof UamsObjectHashtableSpec)
		{
			ACMUamsDefEnvItemUpdator updator =
				new ACMUamsDefEnvItemUpdator();
			updator.update(envItem, spec);
		}

		return envItem;
	}
}
