/*
 * Resolves, by ticket and backend name, a native token string, an opaque native session object or
 * a validity check, and returns all of a ticket's tokens as a raw Map.
 */
package mellano.uams.external.sess;

import mellano.uams.UamsNotFoundException;
import mellano.uams.UamsOperationException;
import mellano.uams.UamsSecurityException;
import mellano.uams.UamsService;

import java.util.Map;

/** Native (backend) sessions and tokens bound to a ticket. */
public interface UamsNativeSessionService extends UamsService
{
public String getNativeToken(String ticket, String backend) throws UamsSecurityException, UamsOperationException, UamsNotFoundException;
/**
 * The Map is untyped, so callers must cast its keys and values.
 */
public Map getNativeTokens(String ticket) throws UamsSecurityException, UamsOperationException;
public Object getNativeSession(String ticket, String backend) throws UamsSecurityException, UamsNotFoundException, UamsOperationException;
public boolean isNativeSessionValid(String ticket, String backend) throws UamsSecurityException, UamsNotFoundException, UamsOperationException;
/**
 * Unlike the other calls, invalidation is keyed by a token rather than a ticket, and it returns a
 * boolean.
 */
public boolean invalidateNativeSession(String token, String backend) throws UamsSecurityException, UamsNotFoundException, UamsOperationException;
}
