/*
 * Represents one of three interception directions, each holding an index into the tag array that
 * gives its text form. Equality and hash code compare only that index, so a deserialized copy
 * equals its matching constant.
 */
package mellano.uams.authz.pdp;

import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/**
 * Direction of authorization for interception purpose
 *  
 */
public final class UamsDirection implements Serializable,UamsSerializable
{

  /**
   * Constants
   */  
  public static final UamsDirection ONCE = new UamsDirection(0);
  public static final UamsDirection PRIOR = new UamsDirection(1);
  public static final UamsDirection POST = new UamsDirection(2);
  
  
  // String value of codes
  private static final String[] tags = {"ONCE","PRIOR","POST"};
  
  // Current value of direction code
  private int ix;

  /**
   * Leaves ix at 0, so such an instance prints as ONCE and equals ONCE.
   */
  public UamsDirection() {
  }

  private UamsDirection(int i) {
    ix = i;
  }
  
  public String toString() {
    // For example, POST has ix 2 and prints "POST".
    return tags[ix];
  }
  public int hashCode() {
    return ix;
  }
  public boolean equals(Object obj) {
     if (this == obj)
        return true;
      if (!(obj instanceof UamsDirection))
        return false;
      UamsDirection other = (UamsDirection) obj;
      if (ix != other.ix)
          return false;
      return true;
  }

}
