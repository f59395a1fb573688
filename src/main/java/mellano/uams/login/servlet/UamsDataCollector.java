/*
 * Declares how login input data is built from a servlet request and response, in one form with no
 * context and one that also takes an existing login context.
 */
package mellano.uams.login.servlet;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;
import mellano.uams.login.UamsLoginInputData;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Collects login data from a web request. */
public interface UamsDataCollector extends UamsService
{
public UamsLoginInputData collectLoginData(ServletRequest request, ServletResponse response) throws UamsOperationException;
/**
 * Same as the two-argument form, plus a login context as input.
 */
public UamsLoginInputData collectLoginData(UamsLoginContext ctx, ServletRequest request, ServletResponse response) throws UamsOperationException;
}
