// Stand-in for the ACM architecture library's exception mellano.acmarch.exceptions.ACMException (another product, not served).
package mellano.acmarch.exceptions;

public class ACMException extends Exception
{
	public ACMException(String msg) { super(msg); }
	public ACMException(String msg, Throwable cause) { super(msg); initCause(cause); }
}
