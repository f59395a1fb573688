/*
 * Creates environment objects. A null or blank name is rejected; otherwise an ACMEnvironmentImpl
 * is made with that name. It is filled in by an ACMUamsDefEnvironmentUpdator only when the spec is
 * a UamsObjectHashtableSpec, and any other spec, null included, is ignored.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsx.acm.shared.obj.manage.impl.ACMUamsDefEnvironmentUpdator;

public class ACMUamsDefEnvironmentConstructor
	implements UamsObjectConstructor
{
	// Environment properties keys
	public static String ENVIRONMENT_ITEM_PREFIX = "envItem";
	public static String DESCRIPTION_KEY = "Description";
	public static String MULTI_SESSION_KEY = "MultiSession";
	public static String TIME_RESTRICTION_KEY = "TimeRestricted";

	public ACMUamsDefEnvironmentConstructor()
	{
	}

	public UamsObject newObject(String name, UamsObjectSpec spec)
		throws UamsIllegalArgumentException, UamsException
	{
		// The trim is only for this test: "  " is rejected, but " dev " is kept with its spaces.
		if (name == null || name.trim().equals(""))
			throw new UamsIllegalArgumentException(
				"Illegal environment name.");

		ACMEnvironment newEnv = new ACMEnvironmentImpl(name);

		if (spec instanceof UamsObjectHashtableSpec)
		{
			ACMUamsDefEnvironmentUpdator updator = 
				new ACMUamsDefEnvironmentUpdator();
			updator.update(newEnv, spec);
		}

		return newEnv;
	}
}
