/*
 * Creates logic environments in the same pattern. It rejects a null or blank name, builds an
 * ACMLogicEnvironmentImpl, and applies the spec through an ACMUamsDefLogicEnvUpdator only when it
 * is a UamsObjectHashtableSpec. Other specs are ignored.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsObject;
import mellano.uams.storage.UamsObjectConstructor;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uamsimpl.shared.obj.impl.UamsObjectHashtableSpec;
import mellano.uamsx.acm.shared.obj.manage.impl.ACMUamsDefLogicEnvUpdator;

public class ACMUamsDefLogicEnvConstructor
	implements UamsObjectConstructor
{
	public UamsObject newObject(String name, UamsObjectSpec spec)
		throws UamsIllegalArgumentException, UamsException
	{
		if (name == null || name.trim().equals(""))
			throw new UamsIllegalArgumentException(
				"Illegal logic environment name.");

		ACMLogicEnvironment node = new ACMLogicEnvironmentImpl(name);

		// A new updator is made for each call, so no state is kept between objects.
		if (spec instanceof UamsObjectHashtableSpec)
		{
			ACMUamsDefLogicEnvUpdator updator = 
				new ACMUamsDefLogicEnvUpdator();
			updator.update(node, spec);
		}

		return node;
	}
}
