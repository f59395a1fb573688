package mellano.uamsimpl.shared.comm.generic;

/**
 * A request for a method of a UAMS service, carrying the call's parameters.
 */
public abstract class UamsSrvGenericRequest extends UamsGenericRequest
{
    public abstract Object[] getParams();
}
