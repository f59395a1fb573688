package mellano.uamsimpl.shared.comm.generic;

import java.io.Serializable;

/**
 * A response sent back by a UAMS server.
 */
public interface UamsGenericResponse extends Serializable
{
}
