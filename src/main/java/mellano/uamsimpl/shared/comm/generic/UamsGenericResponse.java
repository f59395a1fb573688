package mellano.uamsimpl.shared.comm.generic;

import mellano.uamscore.io.UamsSerializable;

import java.io.Serializable;

/**
 * A response sent back by a UAMS server, in Java or UAMS serialization.
 */
public interface UamsGenericResponse extends Serializable, UamsSerializable
{
}
