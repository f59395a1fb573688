/*
 * Ties a logical environment id to an underlying environment name and a business entity. verify
 * demands that both of those be set, and equals compares all three values.
 */
package mellano.uamsx.acm.shared.obj;

import mellano.uams.UamsVerificationException;

public class ACMLogicEnvironmentImpl implements ACMLogicEnvironment
{


	protected String env = null;
	protected String businessEntity=null;
	protected String logicEnvironmentID = null;
	
    static final long serialVersionUID = -4793784759047137949L;

	/**
	 * The constructor.
	 * @param name The environment name.
	 */
    public ACMLogicEnvironmentImpl(String name)
	{
		// Only the id is set here; env and businessEntity stay null until their setters run, so
		// verify fails on a freshly built object.
		logicEnvironmentID=name;
	}



    public String getEnvironment()
    {
        return env;
    }
    
    public void setEnvironment(String env)
    {
    	this.env=env;
    }

	public String getBusinessEntity()
	{
		return businessEntity;
	}
    
	public void setBusinessEntity(String entity)
	{
		this.businessEntity=entity;
	}

	public void setName(String name) 
	{
		this.logicEnvironmentID= name;
	}

	public String getName() 
	{
		return logicEnvironmentID;
	}
	
	public void verify() 
		throws UamsVerificationException 
	{
		if( env == null )
			throw new UamsVerificationException("environment not set");
		if( businessEntity == null )
			throw new UamsVerificationException("business entity not set");
	}

	/**
	 * All three fields are immutable strings, so the copy's setters change only the copy and never
	 * this object.
	 */
	public Object clone() 
		throws CloneNotSupportedException 
	{
    	ACMLogicEnvironmentImpl that= (ACMLogicEnvironmentImpl)super.clone();
    	that.env = this.env;
    	that.businessEntity = this.businessEntity;
    	that.logicEnvironmentID = this.logicEnvironmentID;
    	return that;
  	}
        
  	/**
   	 * @see java.lang.Object#toString()
   	 */
  	public String toString() 
  	{
    	StringBuffer sb= new StringBuffer();
    	sb.append("ACMLogicEnvironment{ ").
      		append("ENVIRONMENT").append("=").append(env).append(",").
      		append("BUSINESS_ENTITY").append("=").append(businessEntity).append(",").
			append("LOGIN_ENVIRONMENT_ID").append("=").append(logicEnvironmentID).
      	  	append("}\n");
    	return sb.toString();
  	}
	
  /**
   * Checks equality
   *
   * @param obj compared object.
   * @return true when compared objects are equal.
   */	
  public boolean equals(Object obj) 
  {  	
  	// Equality needs the same class and equal id, business entity and environment; this object's
  	// three fields are dereferenced, so each must be non-null here, while null values in the other
  	// object simply compare unequal.
  	if( !(obj instanceof ACMLogicEnvironmentImpl) )
    	return false;
    	
    ACMLogicEnvironmentImpl lenv = (ACMLogicEnvironmentImpl)obj;
    	
    if( !logicEnvironmentID.equals(lenv.getName()))
    	return false;
    if( !businessEntity.equals(lenv.getBusinessEntity()))
    	return false;
    if( !env.equals(lenv.getEnvironment()))
    	return false;
    	
    return true;
  }   

}
