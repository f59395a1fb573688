// Stand-in for the ACM architecture library's exception mellano.acmarch.exceptions.ArchValidateException (another product, not served).
package mellano.acmarch.exceptions;

public class ArchValidateException extends ArchException
{
	public ArchValidateException(String msg) { super(msg); }
	public ArchValidateException(String msg, Throwable cause) { super(msg); initCause(cause); }
}
