package mellano.uams.login;

import java.io.Serializable;

/** Answer of a login service provider: the context and optional interaction data. */
public interface UamsLoginSPResponse extends Serializable
{
public UamsLoginContext getLoginCtx();
public Object getInteractionData();
}
