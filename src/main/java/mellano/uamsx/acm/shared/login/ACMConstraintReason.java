package mellano.uamsx.acm.shared.login;

import mellano.uams.UamsIllegalArgumentException;
import mellano.uamsimpl.shared.login.ConstraintReason;
import mellano.uamsimpl.shared.login.LocalizedResourceEntry;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * This class presents common features of scope constraints.
 */
public class ACMConstraintReason extends ConstraintReason
{

	static final long serialVersionUID = -252819526692902913L;
	
	/**
	 * Maps a constraint's fully qualified class name to its MessageFormat pattern; getMessage
	 * looks patterns up by the constraint given to the constructor.
	 */
	protected static Map constraintsFormat = new HashMap();
	
	static
	{
	  constraintsFormat.put("mellano.uamsx.acm.server.login.constraint.LoginTimeConstraint", "login time restricted to working hours only");
	  constraintsFormat.put("mellano.uamsx.acm.server.login.constraint.MultiSessionEnvConstraint", "There is an opened user session for this single-session environment"); 
	}
	
	/**
	 * The constructor.
	 * @param constraint fully qualified name of constraint
	 * @param relevantData container for string, relevant 
	 *        to the raised constraint
	 */
	public ACMConstraintReason( String constraint, Object[] relevantData )
	{
		super( constraint, relevantData );
	}
	
	/**
	 * This method returns detailed message on this object.
	 * @return detailed message
	 */
	public String getMessage( ) 
	{
	  String msgFormat = (String)constraintsFormat.get(constraint);
	  // An unregistered constraint gets UNKNOWN_CONSRT_FORMAT with its name filled in as {0}, so a
	  // message is always produced.
	  if ( msgFormat == null )
	    return MessageFormat.format( UNKNOWN_CONSRT_FORMAT, new Object[]{ constraint } );
	  // The relevant data fills {0}-style placeholders; the two registered patterns have none, so
	  // their text comes out unchanged.
	  String msg = MessageFormat.format( msgFormat, data );
	  return msg;
	}
	
	/**
	 * This method provides localized resources with respect to 
	 * the scope constraints data model.
	 * @return localized resources
	 */
	protected static LocalizedResourceEntry [] getLocalizedResources( )
	{
		try {
			return new LocalizedResourceEntry[]
			{
			  new LocalizedResourceEntry("mellano.uamsx.acm.server.login.constraint.LoginTimeConstraint", "'login time restricted to working hours only' message"),
			  new LocalizedResourceEntry("mellano.uamsx.acm.server.login.constraint.MultiSessionEnvConstraint", "'There is an opened user session for this single-session environment' message")
			};
		} catch( UamsIllegalArgumentException isex ) {
			// The entries are built from fixed literals, so the checked exception is treated as
			// impossible.
			throw new Error( "not expected" );
		}
	}
	
}
