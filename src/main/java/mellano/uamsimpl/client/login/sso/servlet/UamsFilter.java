package mellano.uamsimpl.client.login.sso.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A servlet filter published as a UAMS service; the web filters delegate to it.
 */
public interface UamsFilter {

	public void init(FilterConfig filterConfig) throws ServletException;

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException;

	public void destroy();
}
