/*
 * Holds the inputs of one authorization request: caller, resource, action, subject, optional
 * access context and direction, plus a result object. The shorter constructors chain to the full
 * one, defaulting the access context to null and the direction to ONCE. The full constructor
 * starts each request with a fresh result whose decision is 0 (indifferent). Equality and hashing
 * use the six input fields and ignore the result.
 */
package mellano.uamsimpl.shared.authz.pdp;

import mellano.uams.authz.pdp.UamsAccessContext;
import mellano.uams.authz.pdp.UamsAuthorizationContext;
import mellano.uams.authz.pdp.UamsAuthorizationResult;
import mellano.uams.authz.pdp.UamsDirection;
import mellano.uams.obj.UamsResource;

public class UamsAuthorizationContextImpl implements UamsAuthorizationContext{

  protected Object                  caller;
  protected UamsResource            resource;
  protected String                  action;
  protected Object                  subject;
  protected UamsAccessContext       accessContext;
  protected UamsDirection           direction;
  protected UamsAuthorizationResult result;

  /**
   * Leaves every field null, including result, unlike the other constructors.
   */
  public UamsAuthorizationContextImpl() {}
  public UamsAuthorizationContextImpl( Object caller, UamsResource resource,
                                       String action, Object subject )
  {
    this( caller, resource, action,
          subject, null, UamsDirection.ONCE );
  }

  public UamsAuthorizationContextImpl( Object caller, UamsResource resource,
                                       String action, Object subject, UamsAccessContext accessContext )
  {
    this( caller, resource, action, subject, accessContext, UamsDirection.ONCE );
  }

  public UamsAuthorizationContextImpl( Object caller, UamsResource resource, String action,
                                       Object subject, UamsAccessContext accessContext, UamsDirection direction )
  {

    this.caller = caller;
    this.resource = resource;
    this.action = action;
    this.subject = subject;
    this.accessContext = accessContext;
    this.direction = direction;
    // The result is created per context, so a decision recorded on one request is not shared with
    // another.
    this.result = new UamsAuthorizationResultImpl();
  }


  public Object getCaller()
  {
    return caller;
  }


  public UamsResource getResource()
  {
    return resource;
  }


  public String getAction()
  {
    return action;
  }


  public Object getSubject()
  {
    return subject;
  }


  public UamsAccessContext getAccessContext()
  {
    return accessContext;
  }


  public UamsDirection getDirection()
  {
    return direction;
  }


  public UamsAuthorizationResult getResult()
  {
    return result;
  }


  /**
   * Compares field by field, treating two nulls as equal; the instanceof test admits subclasses,
   * and only this class's fields are compared.
   */
  public boolean equals( Object o )
  {
    if( this == o )
      return true;
    if( !( o instanceof UamsAuthorizationContextImpl ) )
      return false;
    final UamsAuthorizationContextImpl uamsAuthorizationContext = (UamsAuthorizationContextImpl) o;
    if( resource != null ? !resource.equals( uamsAuthorizationContext.resource ) : uamsAuthorizationContext.resource != null )
      return false;
    if( accessContext != null ? !accessContext.equals( uamsAuthorizationContext.accessContext ) : uamsAuthorizationContext.accessContext != null )
      return false;
    if( action != null ? !action.equals( uamsAuthorizationContext.action ) : uamsAuthorizationContext.action != null )
      return false;
    if( caller != null ? !caller.equals( uamsAuthorizationContext.caller ) : uamsAuthorizationContext.caller != null )
      return false;
    if( direction != null ? !direction.equals( uamsAuthorizationContext.direction ) : uamsAuthorizationContext.direction != null )
      return false;
    if( subject != null ? !subject.equals( uamsAuthorizationContext.subject ) : uamsAuthorizationContext.subject != null )
      return false;
    return true;
  }


  /**
   * Folds the same six fields as equals with multiplier 29, a null counting as 0; e.g. with only
   * action "x" (hash 120) set, the steps give 0, 0, 120, 3480, 100920, 2926680.
   */
  public int hashCode()
  {
    int hash = 0;
    hash = ( caller != null ? caller.hashCode() : 0 );
    hash = 29 * hash + ( resource != null ? resource.hashCode() : 0 );
    hash = 29 * hash + ( action != null ? action.hashCode() : 0 );
    hash = 29 * hash + ( subject != null ? subject.hashCode() : 0 );
    hash = 29 * hash + ( accessContext != null ? accessContext.hashCode() : 0 );
    hash = 29 * hash + ( direction != null ? direction.hashCode() : 0 );
    return hash;
  }


  /**
   * Shows only caller, action and subject; when caller is null the text starts with the ",
   * Action=" separator.
   */
  public String toString()
  {
    StringBuilder retVal = new StringBuilder();
    if( caller != null ) {
      retVal.append( "Caller=" ).append( caller );
    }
    if( action != null ) {
      retVal.append( ", Action=" ).append( action );
    }
    if( subject != null ) {
      retVal.append( ", Subject=" ).append( subject );
    }

    return retVal.toString();
  }
}
