package mellano.uamsimpl.client.login.servlet;

import mellano.uams.UamsOperationException;

import javax.servlet.ServletRequest;

/**
 * Gives the url of the UAMS login forms for a request.
 */
public interface LoginInfoCollector {

    public String getUamsFormsUrl(ServletRequest request) throws UamsOperationException;
}
