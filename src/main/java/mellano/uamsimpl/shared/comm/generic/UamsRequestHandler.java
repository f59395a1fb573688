package mellano.uamsimpl.shared.comm.generic;

/**
 * Server side: serves one kind of request.
 */
public interface UamsRequestHandler
{
    public UamsGenericResponse handle(UamsGenericRequest request);
}
