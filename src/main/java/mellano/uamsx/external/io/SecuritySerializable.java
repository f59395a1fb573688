package mellano.uamsx.external.io;

import java.io.Serializable;

/**
 * Marks the data types and exceptions of the security callback interface that travel between
 * the framework and a backend.
 */
public interface SecuritySerializable extends Serializable
{
}
