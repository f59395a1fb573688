package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsObject;

/**
 * A logical environment: ties an environment to a business entity.
 */
public interface ACMLogicEnvironment extends UamsObject, java.io.Serializable, Cloneable
{
	public String getEnvironment();
	public void setEnvironment(String env);
	public String getBusinessEntity();
	public void setBusinessEntity(String entity);
}
