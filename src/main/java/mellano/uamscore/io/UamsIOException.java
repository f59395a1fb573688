/*
 * Checked exception raised by the io code, e.g. when a class has no wrapper constructor.
 */
package mellano.uamscore.io;

public class UamsIOException extends Exception
{
    public UamsIOException()
    {
    }
    public UamsIOException(String msg)
    {
        super(msg);
    }
}
