package mellano.uams.login.direct;

import mellano.uams.login.UamsLoginContext;

/** Result of a direct (one call) login, with the error message of a failed one. */
public interface UamsDirectLoginContext extends UamsLoginContext
{
public String getErrorMessage();
}
