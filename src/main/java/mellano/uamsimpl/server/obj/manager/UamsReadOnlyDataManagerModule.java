/*
 * Blocks every write on the delegating data manager service: adding, removing, updating and
 * creating objects always raise UamsSecurityException, whatever the session, while getObject,
 * getObjects and getNames with their overloads pass straight to the inherited implementation.
 */
package mellano.uamsimpl.server.obj.manager;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsException;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uams.UamsNotActiveException;
import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsObject;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uams.storage.UamsObjectSpec;
import mellano.uams.storage.UamsObjectView;

public class UamsReadOnlyDataManagerModule extends DelegationDataManagerModule
{

	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		// No settings of its own: init and terminate only run the parent's.
		super.init(ctx, props);	
	}

	protected UamsService createService()
	{
		return new UamsReadOnlyDataManagerImpl();
	}

	public void terminate() throws UamsOperationException
	{
		super.terminate();
	}

	/**
	 * Write methods here never consult the session or reach the parent, so nothing is changed even
	 * for a null session.
	 */
	protected class UamsReadOnlyDataManagerImpl extends DelegationDataManagerService
	{
		protected UamsReadOnlyDataManagerImpl()
		{
			super();
		}

		/**
		 * The narrower throws clause is allowed because an overriding method may declare fewer
		 * checked exceptions.
		 */
		public void addObject(Object session, UamsObject obj, int type) throws UamsSecurityException
		{
			throw new UamsSecurityException("Only read-only access allowed.");
		}

		public void removeObject(Object session, String name, int type) throws UamsSecurityException 
		{
			throw new UamsSecurityException("Only read-only access allowed.");
		}

		/**
		 * Reads add no check of their own; any validation of the session or type is left to the
		 * inherited method.
		 */
		public UamsObject getObject(Object session, String name, int type) throws UamsNotFoundException,
				UamsNotActiveException, UamsException
		{
			return super.getObject(session, name, type);
		}

		public UamsObject getObject(Object session, String name, int type, UamsObjectView view)
				throws UamsNotFoundException, UamsNotActiveException, UamsException
		{
			return super.getObject(session, name, type, view);
		}

		public void setObject(Object session, UamsObject obj, int type) throws UamsSecurityException
		{
			throw new UamsSecurityException("Only read-only access allowed.");
		}

		public UamsEnumeration getObjects(Object session, String filter, long max, int type)
				throws UamsNotActiveException, UamsException 
		{
			return super.getObjects(session, filter, max, type);	
		}

		public UamsEnumeration getObjects(Object session, String filter, long max, int type,
				UamsObjectView view) throws UamsNotActiveException, UamsException 
		{
			return super.getObjects(session, filter, max, type, view);	
		}

		public UamsEnumeration getNames(Object session, String filter, long max, int type)
				throws UamsNotActiveException, UamsException
		{
			return super.getNames(session, filter, max, type);
		}

		/**
		 * Object creation is treated as a write, so all four newObject overloads are refused.
		 */
		public UamsObject newObject(Object session, String name, int type)
				throws UamsIllegalArgumentException, UamsException
		{
			throw new UamsSecurityException("Only read-only access allowed.");
		}

		public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type)
				throws UamsIllegalArgumentException, UamsException
		{
			throw new UamsSecurityException("Only read-only access allowed.");
		}

		public UamsObject newObject(Object session, String name, int type, UamsObjectView view)
				throws UamsIllegalArgumentException, UamsException
		{
			throw new UamsSecurityException("Only read-only access allowed.");
		}

		public UamsObject newObject(Object session, String name, UamsObjectSpec spec, int type,
				UamsObjectView view) throws UamsIllegalArgumentException, UamsException
		{
			throw new UamsSecurityException("Only read-only access allowed.");			
		}
	}

}
