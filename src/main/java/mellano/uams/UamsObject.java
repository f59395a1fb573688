package mellano.uams;

import java.security.Principal;

/** A named object kept by the UAMS storage (user, role, module context, ...). */
public interface UamsObject extends Principal {
	public String getName();
	public void setName(String name);
	public void verify() throws UamsVerificationException;
	public Object clone() throws CloneNotSupportedException;
}
