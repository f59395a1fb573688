/*
 * Declares how login data is gathered from a user, either from scratch, after a provider response,
 * or from an existing login context, and how an error text is shown.
 */
package mellano.uams.login.interactive;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;
import mellano.uams.login.UamsLoginSPResponse;

/** Asks the user for login data and shows login errors. */
public interface InteractiveDataCollector extends UamsService
{
public UamsLoginInputData collectLoginData() throws UamsOperationException;
public UamsLoginInputData collectLoginData(UamsLoginSPResponse response) throws UamsOperationException;
public UamsLoginInputData collectLoginData(UamsLoginContext context) throws UamsOperationException;
/**
 * Declared void, so failures surface only as UamsOperationException.
 */
public void sendErrorMessage(String message) throws UamsOperationException;
}
