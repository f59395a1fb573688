package mellano.uamsimpl.server.audit.log;

import mellano.uams.UamsEnumeration;
import mellano.uams.UamsOperationException;

/**
 * Reads logged events back: those matching an LDAP-style filter (all when null), at most max when
 * max is above zero.
 */
public interface LogReader
{
    public UamsEnumeration read(String filter, long max) throws UamsOperationException;
}
