package mellano.uams;

import mellano.uamscore.io.UamsSerializable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;

/**
 * UAMS generic implementation of the UAMS account (user or access) principal.
 * 
 *
 * This is a reference UAMS impelmentation which implements only one SPI method of java.security.Principal.
 * The method getName() returns String argument passed into constructor.
 *
 * Equality of the object to principal object is determined by equality of their names;
 * this is the only available test for principals in Java, as no more strict rules exist.
 *
 * Validity (nonexpiration) is not checked, so this reference UAMS implementation does not imply expiration of users and access.
 * 
 */
public class UamsPrincipalImpl implements Principal, Serializable, Cloneable, UamsSerializable {

	static final long serialVersionUID = -3550773969573345494L;

	protected String m_name = "";
	protected transient String m_domain = null;

	/**
	 * Creates a new instance of UamsPrincipalImpl with empty name.
	 */
	public UamsPrincipalImpl() {
	}

	/** 
	 * Defines user by first passed parameter as argument of constructor where:
	 * name - is a string with a user login name (aka userId).
	 *        In case of an associated access, the part of the name before
	 *        the last '/' is treated as its domain.
	 *        Warning: arbitrary values are allowed for name.
	 * creates the instance of UamsPrincipalImpl; the name is trimmed.
	 * @param name string of name to be parsed.
	 */
	public UamsPrincipalImpl(String name){
		m_name = trimName(name);
	}

	/** 
	 * Suplies string representation of UamsPrincipalImpl object. Used mostly for debugging purposes.
	 *  
	 * @return string containing debug info on UamsPrincipalImpl.
	 */
	public String toString() {
		return "name = " + m_name + "\n";
	}

	/** 
	 * Returns the name of a user or access.
	 *
	 * @return String - returns String name (with domain or without it) as it was passed into 
	 *  constructor referring to UamsPrincipalImpl, trimmed.
	 */  
	public String getName() {
		return m_name;
	}

	/**
	 * Compares this Principal to the specified object.
	 * Returns "true" if the passed object(another) is of type Principal and the name returned by another.getName() 
	 * equals the name of this object, 'false' otherwise.
	 * @param another object to be compared to current.
	 * @return true if passed object is equal.
	 */  
	public boolean equals(Object another) {
		if(!(another instanceof Principal))
			return false;
		return m_name.equals(((Principal) another).getName());
	}

	/** 
	 * Overrides Object.hashCode().
	 * Returns the hash code of the principal name.
	 * 
	 * @return int represeting the hashcode of current object.
	 */  
	public int hashCode() {
		return m_name.hashCode();
	}

	/**    
	 * Creates and returns copy of UamsPrincipalImpl.
	 * @return Object which is the clone of current object.
	 */
	public Object clone() throws CloneNotSupportedException {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
                        String msg = UamsException.getNestedMessage(e);
			throw new InternalError(msg);
		}
	}
	
	/**
	 * sets interanal var m_domain if possible.
	 * 
	 * @return void  -return non value. Changes m_domain var.
	 */
	protected void setDomainName(){
		int idx = m_name.lastIndexOf('/');
		m_domain = idx != -1 ? m_name.substring(0, idx) : null;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		setDomainName();
	}

        protected String trimName(String name){
                if(name != null && name.length() > 0)
                        return name.trim();
                return name;
        }
}
