package mellano.uamsimpl.client.login.sso.servlet.ip.step;

import mellano.uams.UamsOperationException;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * One step of the identity provider's login: the form it shows (getJsp), the work before the form
 * is shown (doPre) and the handling of the posted form (doPost).
 */
public interface UamsLoginStep {

    public String getJsp();

    public void doPre(ServletRequest request, ServletResponse response) throws UamsOperationException;

    public UamsLoginStepResponse doPost(ServletRequest request, ServletResponse response) throws UamsOperationException;
}
