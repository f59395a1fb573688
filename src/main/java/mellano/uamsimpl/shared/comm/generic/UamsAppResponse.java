package mellano.uamsimpl.shared.comm.generic;

/**
 * A response holding a service method's result, or its exception when marked as a failure.
 */
public interface UamsAppResponse extends UamsGenericResponse
{
    public Object getResponse();

    public void setUamsFailure();
}
