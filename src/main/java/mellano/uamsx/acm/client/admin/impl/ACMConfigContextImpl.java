/*
 * Holds the group and parameter arrays built by the admin service and offers lookups and resets by
 * group name, matching each parameter's group exactly and case-sensitively.
 */
package mellano.uamsx.acm.client.admin.impl;

import mellano.uamsx.acm.client.admin.ACMConfigContext;
import mellano.uamsx.acm.client.admin.ACMConfigGroup;
import mellano.uamsx.acm.client.admin.ACMConfigParameter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementation of the <code>ACMConfigContext</code> interface.
 */
public class ACMConfigContextImpl implements ACMConfigContext
{
    protected ACMConfigGroup[] groups = null;
    protected ACMConfigParameter[] parameters = null;
    public ACMConfigContextImpl(ACMConfigGroup[] groups,
                                ACMConfigParameter[] parameters)
    {
        this.groups = groups;
        this.parameters = parameters;
    }
    /**
     * Returns the array field itself rather than a copy.
     */
    public ACMConfigGroup[] getConfigGroups()
    {
        return groups;
    }
    public ACMConfigParameter[] getConfigParameters()
    {
        return parameters;
    }
    /**
     * Collects matching parameters in their original order; an unknown group name gives an empty
     * array, not null.
     */
    public ACMConfigParameter[] getConfigParameters(String group_name)
    {
        ArrayList list = new ArrayList();
        for (int i = 0; i < parameters.length; i ++)
            if (parameters[i].getGroup().equals(group_name))
                list.add(parameters[i]);
        ACMConfigParameter[] params = new ACMConfigParameter[list.size()];
        Iterator iter = list.iterator();
        for (int j = 0;
        		iter.hasNext() && (j < params.length);
        		j++)
        	params[j] = (ACMConfigParameter)iter.next();
        return params;
    }
    /**
     * Resetting changes only the values held in memory; stored entries change only when the
     * context is saved through setConfigContext.
     */
    public void resetToDefaults()
    {
        for (int i = 0 ; i < parameters.length; i++)
            parameters[i].resetToDefault();
    }
    public void resetToDefaults(String group_name)
    {
        for (int i = 0; i < parameters.length; i++)
            if (parameters[i].getGroup().equals(group_name))
                parameters[i].resetToDefault();
    }
}
