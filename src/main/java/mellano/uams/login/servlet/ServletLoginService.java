/*
 * Declares login over servlet requests and responses: login starts fresh or from a context, the
 * ticket is read from the request, and logout has overloads with or without the request.
 */
package mellano.uams.login.servlet;

import mellano.uams.UamsOperationException;
import mellano.uams.UamsService;
import mellano.uams.login.UamsLoginContext;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/** Login of web requests. */
public interface ServletLoginService extends UamsService
{
public UamsLoginContext login(ServletRequest request, ServletResponse response);
public UamsLoginContext login(UamsLoginContext ctx, ServletRequest request, ServletResponse response);
public boolean isValidTicket(ServletRequest request, ServletResponse response) throws UamsOperationException;
public boolean logout(ServletResponse response, String ticket);
public boolean logout(ServletRequest request, ServletResponse response, String ticket);
/**
 * Reads the ticket from the request, while the logout overloads take such a ticket string as an
 * argument.
 */
public String getTicket(ServletRequest request);
}
