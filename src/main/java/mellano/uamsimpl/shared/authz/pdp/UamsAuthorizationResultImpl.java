/*
 * Records one authorization decision, where 1 is grant, 2 is deny and 0 is indifferent. Alongside
 * the decision it keeps an optional access context, an expiration, a one-time flag and an access
 * level. Three shared constants hold plain results for each decision. The setters for the one-time
 * flag, expiration and access level do nothing once setReadOnly has been called, while
 * setAccessContext does not check that flag.
 */
package mellano.uamsimpl.shared.authz.pdp;

import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;

public class UamsAuthorizationResultImpl implements UamsAuthorizationResult {

  static final long serialVersionUID = 8491631628854694578L;

  public final static UamsAuthorizationResult GRANT_RESULT =
          new UamsAuthorizationResultImpl(1);

  public final static UamsAuthorizationResult DENY_RESULT =
          new UamsAuthorizationResultImpl(2);

  public final static UamsAuthorizationResult INDIFFERENT_RESULT =
          new UamsAuthorizationResultImpl(0);

  protected boolean readOnly = false;
  protected int     decision;
  protected UamsAccessContext context = null;
  protected long    expiration = 0;
  protected boolean oneTime = false;
  protected int     accessLevel = 0;

  public UamsAuthorizationResultImpl() {
    this( 0 );
  }


  /**
   * Package-private copy that takes only the decision; context, expiration, flags and level keep
   * their defaults.
   */
  UamsAuthorizationResultImpl( UamsAuthorizationResult result ) {
    decision = result.getDecision();

  }

  public  UamsAuthorizationResultImpl( int decision ) {
    this.decision = decision;
  }

  public  UamsAuthorizationResultImpl( int decision, UamsAccessContext ctx ) {
    this.decision = decision;
    context = ctx;
  }

  public  UamsAuthorizationResultImpl( int decision,
                                       long expiration,
                                       boolean oneTime,
                                       UamsAccessContext context) {
    this.decision = decision;
    this.context = context;
    this.expiration = expiration;
    this.oneTime = oneTime;
  }


  public int getDecision()
  {
    return decision;
  }


  public boolean isOnetime()
  {
    return oneTime;
  }


  public long getExpiration()
  {
    return expiration;
  }


  public int getAccessLevel()
  {
    return accessLevel;
  }


  public UamsAccessContext getAccessContext()
  {
    return context;
  }


  public void setOneTime()
  {
    if( readOnly )
      return;

    oneTime = true;
  }


  /**
   * Zero means unset, so the first value is always taken and later ones only when larger: starting
   * at 0, setting 500 stores 500, then 300 is ignored and 900 replaces it.
   */
  public void setExpiration( long expiration )
  {
    if( readOnly )
      return;

    /* keep the later expiration, or take the first one set */
    if( ( this.expiration < expiration ) ||
        ( this.expiration == 0 ) )
    {
      this.expiration = expiration;
    }
    // else do not update


  }


  /**
   * Negative levels are ignored, keeping the previous level (0 by default).
   */
  public void setAccessLevel( int accessLevel )
  {
    if( readOnly )
      return;

    if( accessLevel < 0 )
      return;

    this.accessLevel = accessLevel;
  }


  public void setAccessContext( UamsAccessContext context )
  {
    this.context = context;
  }


  /**
   * One-way switch; no method clears it.
   */
  public void setReadOnly()
  {
    readOnly = true;
  }


  /**
   * Decision codes other than 0, 1 and 2 print as the bare number with no label; the access level
   * is not printed.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer( "UamsAuthorizationResultImpl:\n" );
    sb.append( "\t" ).append( "decision=" ).append( decision );

    if( decision == 1 )
      sb.append( "-GRANT" );
    else if( decision == 2 )
      sb.append( "-DENY" );
    else if( decision == 0 )
      sb.append( "-INDIFFERENT" );

    sb.append( "\n" );
    sb.append( "\t" ).append( "oneTime=" ).append( oneTime ).append( "\n" );
    sb.append( "\t" ).append( "expiration=" ).append( expiration ).append( "\n" );
    sb.append( "\t" ).append( "context=" ).append( context ).append( "\n" );

    return sb.toString();
  }


}
