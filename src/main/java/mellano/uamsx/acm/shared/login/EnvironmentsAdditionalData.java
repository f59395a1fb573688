package mellano.uamsx.acm.shared.login;

import mellano.uamsimpl.shared.login.EnvironmentAdditionalData;

/**
 * The intent of this class is to communicate
 * acceptable environments when failure on login environment
 * scope choice had been encountered.
 */
public class EnvironmentsAdditionalData extends EnvironmentAdditionalData
{
  static final long serialVersionUID = 4584847526727222399L;
 	
   /** 
	* The constructor.
	* @param uenvs user's effective environments
	*/
  public EnvironmentsAdditionalData( String [] uenvs )
  {
  	// The user's effective environments go to the base class unchanged; this class adds no state.
  	super(uenvs);
  }

}
