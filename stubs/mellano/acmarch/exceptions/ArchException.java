// Stand-in for the ACM architecture library's exception mellano.acmarch.exceptions.ArchException (another product, not served).
package mellano.acmarch.exceptions;

public class ArchException extends ACMException
{
	public ArchException(String msg) { super(msg); }
	public ArchException(String msg, Throwable cause) { super(msg); initCause(cause); }
}
