package mellano.uams.authz.pdp;

import java.io.Serializable;

import mellano.uams.obj.UamsResource;

// Inputs of one authorization request; sent as is to a remote authorization service.
public interface UamsAuthorizationContext extends Serializable {
	Object getCaller();
	UamsResource getResource();
	String getAction();
	Object getSubject();
	UamsAccessContext getAccessContext();
	UamsDirection getDirection();
	UamsAuthorizationResult getResult();
}
