/*
 * Loads a list of session constraints from class names in the constraints.list property and
 * exposes a service that runs them against a session. init must come first: it creates the
 * service, builds each named class through its no-argument constructor, and passes the context and
 * properties to those that are initializable. runOn then applies each applicable constraint in
 * list order. A thrown violation propagates and skips the rest.
 */
package mellano.uamsimpl.server.sessionctrl;

import mellano.uams.UamsException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsPropertiesReader;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleDescriptor;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.sessionctrl.UamsSession;

/**
 *	implements session constraints module.
**/
public class SessionConstraintsModule
	extends UamsAbstractModule
{
	///////////////////////////////////////////
	// constants/members

	public static final String PN_CONSTRAINTS = "constraints.list";

	protected UamsService service = null;
	protected UamsSessionConstraint[] constraints = null;

	///////////////////////////////////////////
	// constructors/API

	public UamsModuleDescriptor introduce()
	{
		return null;
	}

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props)
		throws UamsOperationException
	{
		service = createService();

		String[] constraintNames = props.getStringArray(PN_CONSTRAINTS, null);
		// A missing property gives an empty array, so runOn checks nothing.
		int len = (constraintNames == null ? 0 : constraintNames.length);
		constraints = new UamsSessionConstraint[len];

		for (int i = 0; i < len; i++)
		{
			UamsSessionConstraint constr = null;

			try
			{
				Class constCl = Class.forName(constraintNames[i]);
				constr = (UamsSessionConstraint)constCl.newInstance();
			}
			catch (Exception ex)
			{
				String msg = "failed to load constraint : " + constraintNames[i] + " : " + ex;
				System.out.println(msg);
				ex.printStackTrace();

				// Any load, instantiation or cast failure aborts init, and constraints after the
				// failing one are never loaded.
				throw new UamsOperationException(UamsException.getNestedMessage(msg, ex));
			}

			if (constr instanceof UamsInitializableSessionConstraint)
			{
				((UamsInitializableSessionConstraint)constr).init(ctx, props);
			}

			constraints[i] = constr;
		}
	}


	/**
	 * Only the service is dropped; the loaded constraints stay in place.
	 */
	public void terminate()
		throws UamsOperationException
	{
		service = null;
	}

	public UamsService getService()
	{
		return service;
	}

	protected UamsService createService()
	{
		return new ConstraintsService();
	}

	///////////////////////////////////////////
	// servcie implementation

	protected class ConstraintsService
		implements SessionConstraintsService
	{
		public void runOn(UamsSession session, UamsPropertiesReader props)
			throws SessionConstraintViolationException, UamsException
		{
			// constraints stays null until init assigns it, and runOn treats that as no
			// constraints.
			int len = (constraints == null ? 0 : constraints.length);

			for (int i = 0; i < len; i++)
			{
				if (constraints[i].isApplicableOn(session, props))
					constraints[i].apply(session, props);
			}
		}

	}

}
