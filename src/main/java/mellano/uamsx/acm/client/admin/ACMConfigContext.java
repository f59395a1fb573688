package mellano.uamsx.acm.client.admin;

/**
 * The ACM configuration groups and parameters with their values.
 */
public interface ACMConfigContext
{
	public ACMConfigGroup[] getConfigGroups();
	public ACMConfigParameter[] getConfigParameters();
	public ACMConfigParameter[] getConfigParameters(String group_name);
	public void resetToDefaults();
	public void resetToDefaults(String group_name);
}
