/*
 * Builds a combined JoltAccessService from several Jolt access services named in configuration.
 * init resolves every name in "jolt.access.list". When "mandatory.init" is set, a missing name
 * aborts; otherwise it is skipped. init fails if no name resolves at all. createService wraps the
 * resolved array and the round-robin flag in a MultiJoltAccessServiceImpl.
 */
package mellano.uamsimpl.server.obj.storage.sum;

import mellano.uams.UamsConfigurationException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.module.UamsAbstractModule;
import mellano.uams.module.UamsConfigProperties;
import mellano.uams.module.UamsModuleManagmentContext;
import mellano.uamsimpl.shared.jolt.JoltAccessService;
import mellano.uamsimpl.shared.utils.jolt.MultiJoltAccessServiceImpl;

import java.util.ArrayList;

public class MultiJoltAccessServiceModule extends UamsAbstractModule
{
	public static final String PN_JOLT_ACCSESS_LIST = "jolt.access.list";
	public static final String PN_ROUND_ROBIN = "round.robin";
	public static final boolean DEFAULT_ROUND_ROBIN = false;
	public static final String PN_MANDATORY_INIT = "mandatory.init";
	public static final boolean DEFAULT_MANDATORY_INIT = false;

	protected boolean roundRobin = DEFAULT_ROUND_ROBIN;
	protected JoltAccessService[] joltAccessServices = null;

	/**
	 * init
	 * 
	 * @param ctx
	 *          UamsModuleManagmentContext
	 * @param props
	 *          UamsConfigProperties
	 * @throws UamsOperationException
	 */
	@Override
	public void init(UamsModuleManagmentContext ctx, UamsConfigProperties props) throws UamsOperationException
	{
		boolean mandatoryInit = props.getBoolean(PN_MANDATORY_INIT, DEFAULT_MANDATORY_INIT);

		String [] joltAccessNames = props.getStringArray(PN_JOLT_ACCSESS_LIST, null);

		// A missing list aborts init, while an empty list reaches the isEmpty check below and
		// fails there.
		if(joltAccessNames == null)
		{
			throw new UamsConfigurationException("Not configured " + PN_JOLT_ACCSESS_LIST);
		}

		ArrayList list = new ArrayList();

		for(int i = 0; i < joltAccessNames.length; i++)
		{
			String joltAccessName = joltAccessNames[i];

			JoltAccessService joltAccess = (JoltAccessService)ctx.lookup(joltAccessName);

			if(joltAccess == null && mandatoryInit)
			{
				throw new UamsConfigurationException("joltAccessService " + joltAccessName + " was not found");
			}

			if(joltAccess != null)
			{
				list.add(joltAccess);
			}
		}

		if(list.isEmpty())
		{
			throw new UamsConfigurationException("No jolt Pool AccessServices were initialized");
		}

		// Keeps configuration order, minus any names that were not found.
		joltAccessServices = (JoltAccessService[])list.toArray(new JoltAccessService[list.size()]);
		roundRobin = props.getBoolean(PN_ROUND_ROBIN, DEFAULT_ROUND_ROBIN);

		// The base init runs only after joltAccessServices and roundRobin are set.
		super.init(ctx, props);
	}

	@Override
	public void terminate() throws UamsOperationException
	{
		super.terminate();

		// Cleared after the base terminate has run.
		joltAccessServices = null;
	}
	/**
	 * 
	 * @return UamsService
	 * @throws UamsOperationException
	 */
	@Override
	protected UamsService createService() throws UamsOperationException
	{
		return new MultiJoltAccessServiceImpl(joltAccessServices, roundRobin);
	}
}
