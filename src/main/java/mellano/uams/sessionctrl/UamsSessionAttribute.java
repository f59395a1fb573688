/*
 * Holds one session attribute: a DN plus an ordered Vector of values, with single-value access
 * through slot 0 and indexed access to the rest. Every add and set goes through validateValue,
 * which rejects a null DN and any value outside a fixed set of scalar, Vector and Hashtable types.
 * Out-of-range reads and removes yield null or nothing, while bad indexes on insert or replace
 * raise UamsIllegalArgumentException. Equality and hashing ignore DN case and compare the values
 * in order.
 */
package mellano.uams.sessionctrl;

import mellano.uams.UamsAttribute;
import mellano.uams.UamsEnumeration;
import mellano.uams.UamsIllegalArgumentException;
import mellano.uamscore.io.UamsSerializable;
import mellano.uamsimpl.shared.utils.UamsArrayEnumeration;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class UamsSessionAttribute implements UamsAttribute, UamsSerializable, Serializable
{
	//
	// members

  protected String dn;

	/* values */
	protected Vector values = new java.util.Vector() ;

	
	/** empty constractor, in case attribute dn is unknown */
	public UamsSessionAttribute() {}	

  public UamsSessionAttribute(String dn)
  {
  	this.dn = dn;
  }

	//
	// methods
	
	public String getDN() 
	{
		return dn;
	}
	
	public Object get() {
		
		try {
			// Vector.get throws ArrayIndexOutOfBoundsException on an empty list, so an attribute
			// with no values reads as null.
			return values.get(0);
		} 
		catch ( ArrayIndexOutOfBoundsException aioobe ) {
			return null;
		}
	}

	
	public void set(Object attrVal) throws UamsIllegalArgumentException {
		
		// On an empty list the value becomes the first entry; otherwise it replaces entry 0 and
		// any later values stay in place.
		if ( size() == 0 )
			add(attrVal);
		else 
			set(0, attrVal);
	}
	
	
	public UamsEnumeration getAll() {
		return new UamsArrayEnumeration(values.toArray());
	}

	
	public int size() {
		return values.size();
	}

	
	public boolean contains(Object attrVal) {
	
		return values.contains(attrVal);
	}

	
	public void add(Object attrVal) throws UamsIllegalArgumentException {
		
		validateValue(attrVal);
		values.add(attrVal);
	}

	
	public void remove(Object attrVal) {
		
		values.remove(attrVal);
	}

	
	public void clear() 
  {
		values.clear();
	}

	
	//
	// methods - add. in UamsAttribute spec.
	
	public Object get(int ix)
	{
		try {
			// Any index outside 0..size-1, negative ones included, returns null instead of
			// failing.
			return values.get(ix);
		} 
		catch ( ArrayIndexOutOfBoundsException aioobe ) {
			return null;
		}
	}
	
	
	public void remove(int ix)
	{
		try {
			// An out-of-range index is ignored and the list is left unchanged.
			values.remove(ix);
		} 
		catch ( ArrayIndexOutOfBoundsException aioobe ) {
			
		}
	}
	
	
	public void add(int ix, Object attrVal) throws UamsIllegalArgumentException
	{
		validateValue(attrVal);
		
		if ( ix < 0 ) {
			throw new UamsIllegalArgumentException("The index must be a value greater than or equal to zero.");
		}
			
		// An index past the end appends instead of failing: with 2 values, add(5, v) puts v at
		// index 2.
		if ( ix > size() ) {
			values.add(attrVal);
		} 
		else {
			values.add(ix, attrVal);
		}
	}
	
	
	public void set(int ix, Object attrVal) throws UamsIllegalArgumentException
	{
		validateValue(attrVal);
		
		try {
			values.set(ix, attrVal);
		} 
		catch ( ArrayIndexOutOfBoundsException aioobe ) {
			throw new UamsIllegalArgumentException("The index must be a value greater than or equal to 0 and less than the current size of the attribute values list.");
		}
	}
	
	
	//
	// helpers
	
	public void validateValue(Object attrVal) throws UamsIllegalArgumentException
  {
    // A null DN, as left by the no-argument constructor, makes every add and set fail, whatever
    // the value.
    if (dn == null)
    {
      throw new UamsIllegalArgumentException("UAMS Session attribute DN can not be null. Please use different constructor.");
    }
	  
		boolean valid = ( attrVal != null) &&
				( attrVal instanceof String ||
				  attrVal instanceof Integer ||
				  attrVal instanceof Long ||
				  attrVal instanceof Short ||
				  attrVal instanceof Boolean ||
				  attrVal instanceof Double ||
				  attrVal instanceof Float ||
          attrVal instanceof Vector ||
          attrVal instanceof Byte ||
				  attrVal instanceof Hashtable) ;
					  
		if ( ! valid ) 
    {
			throw new UamsIllegalArgumentException("UAMS Session attribute values should be a String, Number, Vector or Hashtable class.");
		}
	}
	
	
	public Object clone() throws CloneNotSupportedException
  {
		UamsSessionAttribute o = (UamsSessionAttribute)super.clone();
		
		// The values Vector is copied, so list changes on the clone do not touch the original,
		// while the items themselves are shared.
		o.dn = this.dn;
    // note: no need to deep-clone vector items, as those are (only) scalars
    o.values = (Vector)values.clone();
		
		return o;
	}

	
	public String toString()
  {
		StringBuffer sb = new StringBuffer(
				"UamsSessionAttribute{dn:" + dn + ",values");
		
		Enumeration en = values.elements();
		// Values are joined with colons: dn cn=u with values 1 and x gives
		// UamsSessionAttribute{dn:cn=u,values:1:x}.
		while ( en.hasMoreElements() )
			sb.append(":").append(en.nextElement());

		sb.append('}');
		
		return sb.toString();
	}

  
  public boolean equals(Object another)
  {
    if (another == this)
      return true;
    if (!(another instanceof UamsSessionAttribute))
      return false;
    
    UamsSessionAttribute anotherAttr = (UamsSessionAttribute)another;
    // DNs match ignoring case, two null DNs also match, and values must match in the same order.
    if (dn == null ? anotherAttr.dn != null : !dn.equalsIgnoreCase(anotherAttr.dn))
      return false;
    return (values.equals(anotherAttr.values));
  }
  
  public int hashCode()
  {
    return (dn == null ? 0 : dnHash(dn)) ^ values.hashCode();
    // note: no need to hash vector items, as those are (only) scalars
  }

  private static int dnHash(String s)
  {
    int h = 0;
    // Each code point is folded through upper then lower case so DNs differing only in case hash
    // alike, keeping hashCode in line with equals: both ab and AB give 31*97+98 = 3105.
    for (int i = 0; i < s.length(); i += Character.charCount(s.codePointAt(i)))
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.codePointAt(i)));
    return h;
  }

}
