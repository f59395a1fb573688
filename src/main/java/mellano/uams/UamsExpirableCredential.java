package mellano.uams;

/**
 * This interface is an extension of the <code>UamsCredential</code> interface to
 * to supports expirable credentials. By extending this <code>UamsExpirableCredential</code>
 * interface, developers can implement their own credential classes that support credential
 * expiration.
 *
 */
public interface UamsExpirableCredential extends UamsCredential
{

}
